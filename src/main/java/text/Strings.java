package text;

/**
 * 文字列の組み立て
 */
public final class Strings {
    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }
}
