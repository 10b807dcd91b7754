/*
 * Holds one sub menu entry's id, name and URL, as filled in by OptionMenuParser.
 */
package jp.co.torvavel.hanshinvdaily;

public final class SubMenuItem
{
	public int id;
	public String name;
	public String url;

	public SubMenuItem()
	{
		this.id = 0;
		this.name = "";
		this.url = "";
	}
}
