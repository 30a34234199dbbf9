package unnamed;

import com.fasterxml.jackson.core.util.BufferRecycler;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 软引用缓存管理类
 */
public class SoftReferenceCache {
    // 存放所有软引用的Map（引用与布尔标记）
    public final Map<SoftReference<BufferRecycler>, Boolean> references = new ConcurrentHashMap<>();
    // 引用队列，用于监测对象是否已被回收
    public final ReferenceQueue<BufferRecycler> referenceQueue = new ReferenceQueue<>();

    // 单例持有类，确保线程安全懒加载
    public static final class SingletonHolder {
        // 静态内部类持有单例实例，JVM保证静态内部类初始化时机
        public static final SoftReferenceCache instance = new SoftReferenceCache();
    }

    /**
     * 获取缓存管理器单例
     * @return 缓存单例对象
     */
    public static SoftReferenceCache getInstance() {
        // 直接获取容器中的单例实例，线程安全
        return SingletonHolder.instance;
    }

    /**
     * 清理已被GC回收的软引用对象
     */
    public final void purgeCleared() {
        // 遍历所有已被回收的引用对象
        for (Reference<? extends BufferRecycler> r; (r = referenceQueue.poll()) != null;) {
            // 从map中移除已被回收的软引用
            references.remove(r);
        }
    }

    /**
     * 创建并注册一个新的软引用对象
     * @param value 被缓存的对象
     * @return 创建的软引用对象
     */
    public SoftReference<BufferRecycler> createReference(BufferRecycler value) {
        // 创建软引用，关联对象和引用队列
        SoftReference<BufferRecycler> ref = new SoftReference<>(value, referenceQueue);
        // 将引用存入map，标记为存活
        references.put(ref, Boolean.TRUE);
        // 检查引用队列中是否有需要清理的对象
        purgeCleared();
        // 返回软引用对象
        return ref;
    }
}
