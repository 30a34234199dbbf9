/*
 * Registers the Cyrillic alphabet with JLaTeXMath by pointing it at a font configuration resource
 * and at the Unicode block it covers.
 */
package unnamed;

import org.scilab.forge.jlatexmath.AlphabetRegistration;

/**
 * 西里尔字母的字体配置
 */
public class CyrillicFontSet implements AlphabetRegistration{

    /**
     * 西里尔字母字体配置文件路径
     * @return 配置文件路径
     */
    @Override
    public String getTeXFontFileName() {
        return "fonts/language_cyrillic.xml";
    }

    /**
     * 获取一组与字符集相关联的Unicode块定义
     * @return 获取一组与字符集相关联的Unicode块定义
     */
    @Override
    public Character.UnicodeBlock[] getUnicodeBlock() {
        // A new array is returned on each call, so callers cannot change a shared one.
        return new Character.UnicodeBlock[] {Character.UnicodeBlock.CYRILLIC};
    }

    /**
     * 返回自身
     * @return 当前对象
     */
    @Override
    public Object getPackage() {
        return this;
    }
}
