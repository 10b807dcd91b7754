package util;

import java.util.HashMap;

/**
 * 依存グラフを保持するマップ
 */
public final class CompactMap<K, V> extends HashMap<K, V> {
}
