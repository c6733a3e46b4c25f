/*
 * A named event with two int arguments and two object slots; toString prints obj only when it is
 * non-null and never prints extra.
 */
package com.lanvotec.notification;

public class NotificationEvent {
	public String name;
	public int arg1;
	public int arg2;
	public Object obj;
	public Object extra;

	public NotificationEvent(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{name=");
		sb.append(name);
		sb.append(",arg1=");
		sb.append(arg1);
		sb.append(",arg2=");
		sb.append(arg2);
		if (obj != null) {
			sb.append(",obj=");
			sb.append(obj.toString());
		}
		sb.append("}");
		return sb.toString();
	}

	/**
	 * A null event name matches nothing, including a null argument.
	 */
	public boolean matchesName(String name) {
		return this.name != null && this.name.equals(name);
	}

}
