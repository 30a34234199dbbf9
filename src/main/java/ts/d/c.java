// Interface of unidentified origin (obfuscated ts.d.c) that UnsupportedIdentity implements; it names no members there.
package ts.d;

public interface c {
}
