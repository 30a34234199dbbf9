/*
 * Singleton dispatcher whose two dispatch methods both hand the block to us2.h.q1, differing only
 * in the last flag. Its e1 returns ld6.b(this, name) once parallelism reaches dgb.d.
 */
package unnamed;

public final class IoDispatcher extends mf2 {

    @cu7
    public static final IoDispatcher INSTANCE = new IoDispatcher();

    @Override
    public void X0(@cu7 ef2 context, @cu7 Runnable block) {
        us2.h.q1(block, true, false);
    }

    @Override
    @ko5
    public void Y0(@cu7 ef2 context, @cu7 Runnable block) {
        us2.h.q1(block, true, true);
    }

    @Override
    @cu7
    public mf2 e1(int parallelism, @lv7 String name) {
        ld6.a(parallelism);
        return parallelism >= dgb.d ? ld6.b(this, name) : super.e1(parallelism, name);
    }

    @Override
    @cu7
    public String toString() {
        return "Dispatchers.IO";
    }
}
