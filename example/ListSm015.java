import dorrenex.AppFactoryClf;
import dorrenex.DbUtil;

import java.io.File;

/**
 * Builds map.dat at the classpath root from the shipped map.sql, then lists the system model SM015
 * on the config database (account SYS) as JSON.
 */
public class ListSm015 {
	public static void main(String[] args) throws Exception {
		String root = AppFactoryClf.class.getResource("/").getPath();
		new File(root + "map.dat").delete();
		DbUtil.initSqliteBase(root + "map.sql", "UTF-8", root + "map.dat");
		String json = AppFactoryClf.instanceDataModel2Json("SYS", "SM015", 2, null, null);
		AppFactoryClf.closeInstance();
		System.out.println(json);
	}
}
