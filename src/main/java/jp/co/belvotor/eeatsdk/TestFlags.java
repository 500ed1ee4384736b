package jp.co.belvotor.eeatsdk;

/**
 * テストモードの切り替え。true の間は送信URLに debug=1 が付く。
 */
public class TestFlags {
	public static boolean isTestMode = false;
}
