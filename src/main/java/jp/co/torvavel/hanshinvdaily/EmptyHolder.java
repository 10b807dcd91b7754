/*
 * Declares a final class with no fields or methods.
 */
package jp.co.torvavel.hanshinvdaily;

public final class EmptyHolder
{
}
