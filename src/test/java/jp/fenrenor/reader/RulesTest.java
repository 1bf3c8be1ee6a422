package jp.fenrenor.reader;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void categorySettingBuildsTheHomeAndFriendQueries() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		Category category = new Category();
		assertEquals("", category.setting(pref)[1][0]);
		assertEquals("friend:tw/:30;", category.categories[1][16]);

		pref.edit().putBoolean("news", true).putBoolean("game", true).putString("twitter_id", " tanaka ").commit();
		String[][] categories = category.setting(pref);
		assertEquals("category:news:10;category:game:10;", categories[1][0]);
		assertEquals("friend:tw/tanaka:30;", categories[1][16]);
		// Asked again, the home query is built anew, not added to.
		assertEquals("category:news:10;category:game:10;", category.setting(pref)[1][0]);
	}

	@Test
	public void rssParseDropsItemsWithoutTitleOrLink() throws Exception {
		ArrayList<WebAccess.RSS> items = new WebAccess().rssParse(
			"<item rdf:about=\"a\"><title>[3link]題名\n二行目</title><link>http://fenrenor.jp/url/a.example.com/</link></item>\n"
			+ "<item rdf:about=\"b\"><link>http://fenrenor.jp/url/b.example.com/</link></item>\n"
			+ "<item rdf:about=\"c\"><title>リンクなし</title></item>\n"
			+ "<item rdf:about=\"d\"><title>全部</title><link>L</link><description>D</description>"
			+ "<dc:subject>S</dc:subject><dc:date>2026-12-16T09:30:00+09:00</dc:date></item>");

		assertEquals(2, items.size());
		assertEquals("[3link]題名\n二行目", items.get(0).getTitle());
		assertEquals("http://fenrenor.jp/url/a.example.com/", items.get(0).getLink());
		assertEquals("", items.get(0).getDescription());
		assertEquals("", items.get(0).getSubject());
		assertEquals("", items.get(0).getDate());
		assertEquals("D S 2026-12-16T09:30:00+09:00", items.get(1).getDescription() + " " + items.get(1).getSubject() + " " + items.get(1).getDate());
	}
}
