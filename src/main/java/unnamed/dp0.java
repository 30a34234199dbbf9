// Library type of unidentified origin that AbstractBase implements; it names no members there.
package unnamed;

public interface dp0 {
}
