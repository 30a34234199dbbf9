// Result type of unidentified origin that ResultListener receives; its users name no members.
package unnamed;

public interface ResultData {
}
