// Handle of unidentified origin that a DataSourceProvider hands out; its users name no members.
package unnamed;

public interface DataSourceHandle {
}
