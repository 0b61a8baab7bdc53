package com.velronia.sradef.template;

/**
 * One variable of a template, declared as $SYN_VAR(name:type:text)$, e.g.
 * $SYN_VAR(Edit Me:Anchor:Click here)$. Two records are the same variable when name and type
 * match.
 */
public final class ItemRecord {

	private String name;
	private String type;
	private String text = "";
	private String label = "";
	private String link = "";
	private String target = "";
	private String attributes;

	/**
	 * Reads the text between "$SYN_VAR(" and ")$": name and type, then an optional default
	 * text. Returns false when the name or the type is missing.
	 */
	public boolean parse(String declaration) {
		String[] parts = declaration.split(":", 3);
		if (parts.length < 2 || parts[0].trim().length() == 0 || parts[1].trim().length() == 0) {
			return false;
		}
		name = parts[0].trim();
		type = parts[1].trim();
		text = parts.length > 2 ? parts[2] : "";
		return true;
	}

	public String getName() { return name; }
	public String getType() { return type; }
	public String getText() { return text; }
	public String getLabel() { return label; }
	public void setLabel(String label) { this.label = label; }
	public String getLink() { return link; }
	public String getTarget() { return target; }
	public String getAttributes() { return attributes; }

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ItemRecord)) {
			return false;
		}
		ItemRecord that = (ItemRecord) o;
		return String.valueOf(name).equals(String.valueOf(that.name)) && String.valueOf(type).equals(String.valueOf(that.type));
	}

	@Override
	public int hashCode() {
		return String.valueOf(name).hashCode() * 31 + String.valueOf(type).hashCode();
	}
}
