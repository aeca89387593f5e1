/*
 * Pack container whose type and delimiter come from the nearest enclosing Pack when not set here.
 * getType falls back through parents to "fix", and getDeli to null. loadAfter validates the result
 * with Unpack.check.
 */
package mirevel.engine.tags;

/**
 * 组包标签: 依次执行各item向输出流写字段, 未设置的type/deli取自外层pack
 */
public class Pack extends ContainerAction implements ItemContainer {
	private String type; // fix:定长(缺省); deli:分隔符
	private String deli;
	private Pack parent;

	@Override
	public PackItem createItem() {
		return new PackItem(this);
	}

	public void setParent(ItemContainer parent) {
		// Parents that are not a Pack, such as an Unpack, leave parent null, so inheritance stops
		// there.
		if (parent instanceof Pack)
			this.parent = (Pack) parent;
	}

	public void loadAfter() {
		Unpack.check(this, getType(), getDeli());
	}

	public String getType() {
		if (type != null)
			return type;
		// For example, an outer type "deli" with an unset inner type gives "deli"; with no Pack
		// above, it gives "fix".
		return parent == null ? "fix" : parent.getType();
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDeli() {
		// An own delimiter wins; otherwise the parent is asked, and a root Pack with none returns
		// null.
		return deli != null || parent == null ? deli : parent.getDeli();
	}

	public void setDeli(String deli) {
		this.deli = deli;
	}

	public void setDeli_asc(String deli_asc) {
		// An invalid code stores null and records an error.
		this.deli = Unpack.asc(this, deli_asc);
	}

	@Override
	public String toString() {
		return "Pack [type=" + getType() + ", deli=" + getDeli() + "]";
	}
}
