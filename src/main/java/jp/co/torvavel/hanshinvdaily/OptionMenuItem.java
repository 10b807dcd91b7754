/*
 * Holds one top-level menu entry; subItems stays null until the parser closes a sub menu block
 * whose name equals subMenuName.
 */
package jp.co.torvavel.hanshinvdaily;

public final class OptionMenuItem
{
	public int id;
	public String name;
	public String url;
	public SubMenuItem[] subItems = null;
	public String subMenuName;

	public OptionMenuItem()
	{
		this.id = 0;
		this.name = "";
		this.url = "";
		this.subItems = null;
		this.subMenuName = null;
	}
}
