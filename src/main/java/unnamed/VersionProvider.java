package unnamed;

import com.fasterxml.jackson.core.Version;

/**
 * 版本信息提供者接口
 */
public interface VersionProvider {
    /**
     * 获取版本信息
     *
     * @return 版本信息对象
     */
    Version version();
}
