package jp.co.torvavel.hanshinvdaily;

public final class PushItem
{
	public int number;
	public String name;
	public int order;
	public String onOff;

	/**
	 * number is fixed at construction; name, order and onOff default to empty or zero until parsed.
	 */
	public PushItem(int number)
	{
		this.number = number;
		this.name = "";
		this.order = 0;
		this.onOff = "";
	}
}
