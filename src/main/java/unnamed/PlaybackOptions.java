/*
 * Mutable holder for five int sizes (width, height, padding, margin, radius) and five boolean
 * flags, exposed both as public fields and through plain getters and setters.
 */
package unnamed;

public class PlaybackOptions {
	/**
	 * No setter validates or converts, so negatives are stored as given. Fields never set keep
	 * Java's defaults of 0 and false, so a fresh instance has visible and enabled both false.
	 */
	public int width;
	public int height;
	public int padding;
	public int margin;
	public int radius;
	public boolean visible;
	public boolean selected;
	public boolean expanded;
	public boolean checked;
	public boolean enabled;
	
	/**
	 * Each getter and setter touches only its own field, so writing the public field directly is
	 * equivalent.
	 */
	public int getRadius() {
		return this.radius;
	}
	
	public int getHeight() {
		return this.height;
	}
	
	public int getPadding() {
		return this.padding;
	}
	
	public int getMargin() {
		return this.margin;
	}
	
	public int getWidth() {
		return this.width;
	}
	
	public boolean isExpanded() {
		return this.expanded;
	}
	
	public boolean isVisible() {
		return this.visible;
	}
	
	public boolean isSelected() {
		return this.selected;
	}
	
	public boolean isChecked() {
		return this.checked;
	}
	
	public boolean isEnabled() {
		return this.enabled;
	}
	
	public void setRadius(final int radius) {
		this.radius = radius;
	}
	
	public void setVisible(final boolean visible) {
		this.visible = visible;
	}
	
	public void setSelected(final boolean selected) {
		this.selected = selected;
	}
	
	public void setExpanded(final boolean expanded) {
		this.expanded = expanded;
	}
	
	public void setHeight(final int height) {
		this.height = height;
	}
	
	public void setPadding(final int padding) {
		this.padding = padding;
	}
	
	public void setMargin(final int margin) {
		this.margin = margin;
	}
	
	public void setChecked(final boolean checked) {
		this.checked = checked;
	}
	
	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}
	
	public void setWidth(final int width) {
		this.width = width;
	}
}
