/*
 * A stand-in for two outside Google services (not app code), answered by the same server because
 * stubs/hosts points ditu.google.cn and www.google.com here too:
 * - reverse geocoding GET /maps/geo?q=lat,lon (logic/GoogleGeo, parsed by logic/GoogleAdressSplit):
 *   names the nearest of a few cities, the quarter of it the point lies in, and a street from the
 *   coordinates; points outside China get no Placemark;
 * - cell location POST /loc/json (logic/CellLocationManager): places the serving cell near the
 *   capital of its mobile country code, offset by its area code and cell id.
 */
package server;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import server.StubServer.Route;

final class Google {
	/** name, province, latitude, longitude */
	private static final Object[][] CITIES = {
			{"北京市", "北京市", 39.904, 116.407}, {"上海市", "上海市", 31.230, 121.474}, {"天津市", "天津市", 39.343, 117.362},
			{"重庆市", "重庆市", 29.563, 106.551}, {"广州市", "广东省", 23.129, 113.264}, {"深圳市", "广东省", 22.543, 114.058},
			{"成都市", "四川省", 30.573, 104.066}, {"武汉市", "湖北省", 30.593, 114.305}, {"西安市", "陕西省", 34.341, 108.940},
			{"杭州市", "浙江省", 30.274, 120.155}, {"南京市", "江苏省", 32.060, 118.797}, {"沈阳市", "辽宁省", 41.806, 123.432}};
	/** mobile country code, latitude, longitude of its capital */
	private static final double[][] MCC = {{460, 39.904, 116.407}, {310, 38.907, -77.037}, {234, 51.507, -0.128},
			{440, 35.690, 139.692}, {262, 52.520, 13.405}, {208, 48.857, 2.352}};
	private static final String[] SIDES = {"东", "东北", "北", "西北", "西", "西南", "南", "东南"};

	private Google() {
	}

	static void routes(Map<String, Route> m) {
		m.put("/maps/geo", r -> {
			String[] q = r.req("q", "q").split(",");
			double lat = Double.parseDouble(q[0].trim()), lon = Double.parseDouble(q[1].trim());
			if (lat < 18 || lat > 54 || lon < 73 || lon > 135)
				return new JSONObject().put("Status", new JSONObject().put("code", 602)).put("Placemark", new JSONArray());
			Object[] c = CITIES[0];
			for (Object[] x : CITIES)
				if (PhotoApi.km(lat, lon, (Double) x[2], (Double) x[3]) < PhotoApi.km(lat, lon, (Double) c[2], (Double) c[3]))
					c = x;
			double angle = Math.toDegrees(Math.atan2(lat - (Double) c[2], lon - (Double) c[3]));
			String quarter = SIDES[(int) Math.floor(((angle + 360 + 22.5) % 360) / 45)] + "区";
			String street = String.format("纬%.2f经%.2f路", lat, lon);
			JSONObject details = new JSONObject().put("Country", new JSONObject().put("CountryName", "中国")
					.put("AdministrativeArea", new JSONObject().put("AdministrativeAreaName", c[1])
							.put("Locality", new JSONObject().put("LocalityName", c[0])
									.put("DependentLocality", new JSONObject().put("DependentLocalityName", quarter)
											.put("Thoroughfare", new JSONObject().put("ThoroughfareName", street))))));
			return new JSONObject().put("Status", new JSONObject().put("code", 200))
					.put("Placemark", new JSONArray().put(new JSONObject().put("address", "中国" + c[0] + quarter + street)
							.put("AddressDetails", details)));
		});
		m.put("/loc/json", r -> {
			JSONObject cell = new JSONObject(new String(r.body, StandardCharsets.ISO_8859_1)).getJSONArray("cell_towers").getJSONObject(0);
			int mcc = Integer.parseInt(cell.getString("mobile_country_code"));
			for (double[] x : MCC)
				if (x[0] == mcc)
					return new JSONObject().put("location", new JSONObject()
							.put("latitude", x[1] + (cell.getInt("location_area_code") % 100 - 50) / 100.0)
							.put("longitude", x[2] + (cell.getInt("cell_id") % 100 - 50) / 100.0).put("accuracy", 1000));
			return new JSONObject();
		});
	}
}
