/*
 * hb5 subclass in which d returns processingRequest.g() and g does nothing. m uses xn4.j to attach
 * a callback to e(image), with tg1.b() as the executor.
 */
package unnamed;

public final class ImageCaptureSink extends hb5 {
    @ov7
    @Override
    public androidx.camera.core.d d(@et7 md5 processingRequest) {
        return processingRequest.g();
    }

    @Override
    public void g() {
        // Ignore.
    }

    @Override
    public void m(@et7 androidx.camera.core.d image) {
        // The image is closed only on the failure path. On success it is left open, so any later
        // closing is done outside this callback.
        xn4.j(e(image), new fn4<Void>() {
            @Override
            public void a(@et7 Throwable t) {
                image.close();
            }

            @Override
            public void onSuccess(Void result) {
                // Do nothing
            }
        }, tg1.b());
    }
}
