/*
 * Holds the table of news columns and, from saved preferences, fills in the two queries that
 * depend on user settings. Fenrenor and FenrenorService each create a fresh Category and call
 * setting before reading the table, so no filled-in state is shared between them.
 */
package jp.fenrenor.reader;

import android.content.SharedPreferences;

public class Category {
	
	/**
	 * Row indices into categories. Fenrenor and FenrenorService use the same three values for
	 * their own copies.
	 */
	private static final int CATEGORY_ID = 0;
	private static final int CATEGORY_QUERY = 1;
	
	private static final int CATEGORY_NAME = 2;
	
	

	/**
	 * A 3-row table with 17 columns: preference keys, query fragments, and display names. A column
	 * index means the same category in every row, and column 16 must stay last because setting
	 * writes to it.
	 */
	public String[][] categories = {
			{
				"home",
				"news",
				"economics",
				"international",
				"entertainment",
				"itnews",
				"science",
				"game",
				"movie",
				"ust",
				"nico",
				"woman",
				"shopping",
				"2ch",
				"neta",
				"normal",
				"friend",
			},
			{
				"",
				"category:news:30;",
				"category:economics:30;",
				"category:international:30;",
				"category:entertainment:30;",
				"category:itnews:30;",
				"category:science:30;",
				"category:game:30;",
				"category:movie:30;",
				"category:ust:30;",
				"category:nico:30;",
				"category:woman:30;",
				"category:shopping:30;",
				"category:2ch:30;",
				"category:neta:30;",
				"category:normal:30;",
				""
			},
			{
				"ホーム",
				"ニュース総合",
				"政治経済",
				"国際",
				"エンタメ",
				"IT・技術",
				"サイエンス",
				"ゲーム",
				"動画",
				"USTREAM",
				"ニコニコ動画",
				"WOMAN",
				"ショッピング",
				"2ch",
				"ネタ",
				"すべて（カテゴリ指定なし）",
				"おすすめニュース"
			},	
			
		};	

	/**
	 * Changes this instance's table in place and returns the same array. Column 0's query is
	 * rebuilt by adding the query of each column whose key is true, with "30" changed to "10". For
	 * example, if news and game are on, it becomes "category:news:10;category:game:10;".
	 */
	public String[][] setting(SharedPreferences pref) {
		// おすすめニュース（TwitterのID）の設定
		categories[CATEGORY_QUERY][16] = "friend:tw/"+pref.getString("twitter_id", "").trim()+":30;";

		// カテゴリの絞込み
		categories[CATEGORY_QUERY][0] = "";
		for(int i=0; i<categories[CATEGORY_ID].length; i++) {
			if (pref.getBoolean(categories[CATEGORY_ID][i], false)) {
				categories[CATEGORY_QUERY][0] += categories[CATEGORY_QUERY][i].replaceAll("30", "10");
			}
		}
		return categories;		
	}
    
	
}
