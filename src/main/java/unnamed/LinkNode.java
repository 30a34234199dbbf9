/*
 * Node carrying a link destination and title; accept double-dispatches to visitor.visit, and
 * toStringAttributes lists both fields.
 */
package unnamed;

public class LinkNode extends Node {
	public String destination;
	public String title;

	public LinkNode() {
	}

	public LinkNode(String destination, String title) {
		this.destination = destination;
		this.title = title;
	}

	@Override
	public void accept(Visitor visitor) {
		visitor.visit(this);
	}

	@Override
	public String toStringAttributes() {
		return "destination=" + this.destination + ", title=" + this.title;
	}

	public String getDestination() {
		return this.destination;
	}

	public String getTitle() {
		return this.title;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
