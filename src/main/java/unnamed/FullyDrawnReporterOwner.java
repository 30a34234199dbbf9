/*
 * Contract for types that hand out a non-null FullyDrawnReporter.
 */
package unnamed;

public interface FullyDrawnReporterOwner {

     @NotNull
     FullyDrawnReporter getFullyDrawnReporter();
}
