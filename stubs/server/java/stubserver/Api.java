// Stand-in for the publishing servers the app calls (stub server, stubs/server): the JSON services.
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

/**
 * The JSON services of the publishing servers. Each reply is computed from the data folder (read again at every
 * call) and from the request: sizes and timestamps are those of the files served, logins are checked against the
 * data's accounts. A reply holds int status: 0 with its data, or 1 with errorCode and errorMessage.
 */
final class Api {
    /** Keys of an issue in contents.json that name data files; they are replaced by sizes, times and URLs. */
    private static final List<String> FILE_KEYS = List.of("document", "enrichments", "reflow", "cover");
    private static final Pattern ISSUE_FILE = Pattern.compile("([^/]+?)(_1\\.zip|_reflow\\.zip|\\.pdf|\\.mz|\\.png|\\.jpg)");

    private final StubServer server;

    Api(StubServer server) {
        this.server = server;
    }

    Map<String, Object> call(String service, Map<String, String> q) throws IOException {
        Map<String, Object> params = load("params.json");
        String appId = q.get("appId");
        if (appId != null && !appId.equals(params.get("appId"))) return error(99, "unknown application " + appId);
        switch (service) {
            case "fetchParameters": return ok("params", params.get("params"));
            case "fetchMenuItems": {
                Map<String, Object> r = ok();
                r.putAll(load("menus.json"));
                return r;
            }
            case "fetchContents": return fetchContents();
            case "fetchKioskContents": return fetchKioskContents(q.get("kioskId"));
            case "loginToKiosk": return loginToKiosk("login", String.valueOf(q.get("login")).toLowerCase(), q.get("password"), q.get("uuId"));
            case "loginToKioskByProfile": return loginToKiosk("profile", q.get("profile"), null, q.get("uuId"));
            case "loginToEditor": return loginToEditor(q.get("login"), q.get("password"));
            case "fetchAd": return fetchAd(q.get("fcadId"));
            case "fetchAssociatedApps": return fetchAssociatedApps();
            case "checkContentUpdate": return checkContentUpdate(q);
            case "checkDownloadAuthorization": return checkDownloadAuthorization(q.get("kioskId"), q.get("contentId"));
            case "registerAndroid":
                if (q.get("regId") == null || q.get("regId").isEmpty()) return error(99, "regId missing");
                server.keep("regIds.txt", q.get("uuId") + " " + q.get("regId"));
                return ok();
            case "purchaseGooglePlayProduct":
                // A purchase can't be verified with the store here, so none is ever accepted.
                return error(99, "the purchase could not be verified with the store");
            default: return error(99, "unknown service " + service);
        }
    }

    private Map<String, Object> fetchContents() throws IOException {
        Map<String, Object> data = load("contents.json");
        List<Object> menus = new ArrayList<>();
        for (Map<String, Object> category : maps(data.get("categories"))) menus.add(menu(category));
        Map<String, Object> r = ok("menus", menus);
        r.put("subscriptions", data.get("subscriptions"));
        return r;
    }

    private Map<String, Object> fetchKioskContents(String kioskId) throws IOException {
        Map<String, Object> kiosk = byKey(load("kiosks.json").get("kiosks"), "id", kioskId);
        if (kiosk == null) return error(99, "unknown kiosk " + kioskId);
        return ok("menus", List.of(menu(kiosk)));
    }

    /** One category or kiosk of fetchContents: its id and its issues as the app reads them. */
    private Map<String, Object> menu(Map<String, Object> category) throws IOException {
        List<Object> issues = new ArrayList<>();
        for (Map<String, Object> issue : maps(category.get("contents"))) issues.add(issue(issue));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", category.get("id"));
        m.put("contents", issues);
        return m;
    }

    /** An issue of the data with the sizes, times (seconds) and URLs of the files this server serves for it. */
    private Map<String, Object> issue(Map<String, Object> raw) throws IOException {
        Map<String, Object> issue = new LinkedHashMap<>(raw);
        FILE_KEYS.forEach(issue::remove);
        String id = (String) raw.get("contentId");
        String base = (String) ((Map<?, ?>) load("params.json").get("params")).get("downloadURL");
        Path document = server.file((String) raw.get("document"));
        boolean pdf = document.toString().endsWith(".pdf");
        issue.put(pdf ? "pdfFileSize" : "mzFileSize", Files.size(document));
        issue.put(pdf ? "pdfFileTime" : "mzFileTime", seconds(document));
        issue.put("pages", pages(document));
        issue.put("documentURL", base + id + (pdf ? ".pdf" : ".mz"));
        Path cover = server.file(raw.get("cover") + ".png");
        issue.put("coverURL", base + id + ".png");
        issue.put("coverURLHD", base + id + ".jpg");
        issue.put("coverTimestamp", seconds(cover));
        if (raw.containsKey("enrichments")) {
            Path folder = server.file((String) raw.get("enrichments"));
            issue.put("enrichmentFileSize", server.zip(folder).length);
            issue.put("enrichmentFileTime", server.newest(folder) / 1000);
            issue.put("enrichementsURL", base + id + "_1.zip");
        }
        if (raw.containsKey("reflow")) {
            Path folder = server.file((String) raw.get("reflow"));
            issue.put("reflowFileSize", server.zip(folder).length);
            issue.put("reflowFileTime", server.newest(folder) / 1000);
            issue.put("reflowURL", base + id + "_reflow.zip");
        }
        if (raw.containsKey("supplements")) {
            List<Object> supplements = new ArrayList<>();
            for (Map<String, Object> s : maps(raw.get("supplements"))) supplements.add(issue(s));
            issue.put("supplements", supplements);
        }
        return issue;
    }

    private Map<String, Object> loginToKiosk(String key, String value, String password, String uuId) throws IOException {
        Map<String, Object> kiosks = load("kiosks.json");
        Map<String, Object> account = byKey(kiosks.get("accounts"), key, value);
        if (account == null || (password != null && !password.equals(account.get("password"))))
            return error(1, "wrong " + key + " or password");
        if (((List<?>) account.getOrDefault("barredDevices", List.of())).contains(uuId))
            return error(11, "this device is not allowed on the kiosk");
        // The app replaces its whole menu with this reply: the account's kiosks first, then the public entries.
        List<Object> menus = new ArrayList<>();
        for (Object kioskId : (List<?>) account.get("kiosks")) {
            Map<String, Object> kiosk = byKey(kiosks.get("kiosks"), "id", kioskId);
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", kiosk.get("name"));
            entry.put("openMode", "openKioskById:" + kioskId);
            entry.put("icon", kiosk.get("icon"));
            menus.add(entry);
        }
        Map<String, Object> publicMenus = load("menus.json");
        menus.addAll((List<?>) publicMenus.get("menus"));
        Map<String, Object> r = ok("menus", menus);
        r.put("defaultMenuOnKiosqueConnection", "openKioskById:" + ((List<?>) account.get("kiosks")).get(0));
        r.put("defaultMenuItem", publicMenus.get("defaultMenuItem"));
        return r;
    }

    private Map<String, Object> loginToEditor(String login, String password) throws IOException {
        Map<String, Object> editors = load("editors.json");
        Map<String, Object> account = byKey(editors.get("accounts"), "login", login);
        if (account == null || !account.get("password").equals(password)) {
            Map<String, Object> r = error(1, "wrong login or password");
            r.put("data", Map.of("alertMsg", editors.get("wrongLoginMessage")));
            return r;
        }
        Map<String, Object> r = ok();
        for (String k : List.of("startDate", "endDate", "sections", "issues", "alertMsg"))
            if (account.containsKey(k)) r.put(k, account.get(k));
        return r;
    }

    private Map<String, Object> fetchAd(String fcadId) throws IOException {
        Map<String, Object> ad = byKey(load("ads.json").get("ads"), "id", fcadId);
        if (ad == null) return error(99, "no ad for " + fcadId);
        Map<String, Object> campaign = new LinkedHashMap<>();
        campaign.put("name", ad.get("campaign"));
        campaign.put("deliverContent", ad.getOrDefault("deliverContent", "0"));
        Map<String, Object> media = new LinkedHashMap<>();
        media.put("enable", ad.get("enable"));
        long newest = 0;
        String[][] images = {{"portraitImage", "portraitImageURL"}, {"landscapeImage", "landscapeImageURL"}, {"image", "imageURL"}};
        for (String[] image : images) {
            if (!ad.containsKey(image[0])) continue;
            media.put(image[1], "https://adserver.example/files/" + ad.get(image[0]));
            newest = Math.max(newest, Files.getLastModifiedTime(server.file((String) ad.get(image[0]))).toMillis());
        }
        media.put("modificationDate", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(newest)));
        if (ad.containsKey("orientation")) media.put("orientation", ad.get("orientation"));
        media.put("duration", ad.getOrDefault("duration", 0L));
        media.put("webLink", ad.get("webLink"));
        Map<String, Object> r = ok("ad", Map.of("type", ad.get("type")));
        r.put("campaign", campaign);
        r.put("media", media);
        return r;
    }

    private Map<String, Object> fetchAssociatedApps() throws IOException {
        List<Object> apps = new ArrayList<>();
        for (Map<String, Object> raw : maps(load("apps.json").get("applications"))) {
            Map<String, Object> app = new LinkedHashMap<>(raw);
            app.put("iconUrl", "https://apps-catalog.example/files/" + app.remove("icon"));
            apps.add(app);
        }
        return ok("applications", apps);
    }

    /** Compares the timestamps the app holds with those of the files served: 1 update, -1 delete, 0 nothing. */
    private Map<String, Object> checkContentUpdate(Map<String, String> q) throws IOException {
        Map<String, Object> raw = findIssue(q.get("contentId"));
        if (raw == null) return error(99, "unknown content " + q.get("contentId"));
        Map<String, Object> issue = issue(raw);
        Map<String, Object> r = ok();
        String type = issue.containsKey("pdfFileTime") ? "pdf" : "mz";
        String prefix = type.equals("pdf") ? "pdfFile" : "mzFile";
        boolean typeChanged = !type.equals(q.get("documentFileType"));
        part(r, "document", "Document", q.get("documentTimestamp"), issue.get(prefix + "Time"), issue.get(prefix + "Size"), typeChanged);
        part(r, "enrichment", "Enrichment", q.get("enrichmentTimestamp"), issue.get("enrichmentFileTime"), issue.get("enrichmentFileSize"), false);
        part(r, "reflow", "Reflow", q.get("reflowTimestamp"), issue.get("reflowFileTime"), issue.get("reflowFileSize"), false);
        return r;
    }

    private static void part(Map<String, Object> r, String name, String key, String sent, Object time, Object size, boolean force) {
        long held = sent == null || sent.isEmpty() ? 0 : Long.parseLong(sent);
        int action = 0;
        if (time == null) {
            if (held > 0) {
                action = -1;
                r.put("new" + key + "Timestamp", 0L);
            }
        } else if (force || held < (Long) time) {
            action = 1;
            r.put("new" + key + "Timestamp", time);
            r.put("new" + key + "Size", size);
        }
        r.put(name + "Updated", action);
    }

    /** A content may be downloaded from the menu (category or kiosk) whose issues, or their supplements, hold it. */
    private Map<String, Object> checkDownloadAuthorization(String menuId, String contentId) throws IOException {
        List<Map<String, Object>> menus = maps(load("contents.json").get("categories"));
        menus.addAll(maps(load("kiosks.json").get("kiosks")));
        Map<String, Object> menu = byKey(menus, "id", menuId);
        if (menu != null && find(maps(menu.get("contents")), contentId) != null) return ok();
        return error(99, "Ce numéro n'est pas disponible dans cette rubrique.");
    }

    /** The issue (or supplement) of the data with that content id, from the categories and the kiosks. */
    Map<String, Object> findIssue(String contentId) throws IOException {
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> c : maps(load("contents.json").get("categories"))) all.addAll(maps(c.get("contents")));
        for (Map<String, Object> k : maps(load("kiosks.json").get("kiosks"))) all.addAll(maps(k.get("contents")));
        return find(all, contentId);
    }

    private static Map<String, Object> find(List<Map<String, Object>> issues, String contentId) {
        for (Map<String, Object> issue : issues) {
            if (issue.get("contentId").equals(contentId)) return issue;
            Map<String, Object> s = find(maps(issue.get("supplements")), contentId);
            if (s != null) return s;
        }
        return null;
    }

    /** The data file behind a download URL's file name: <id>.pdf|.mz, <id>_1.zip, <id>_reflow.zip, <id>.png|.jpg. */
    Path issueFile(String name) throws IOException {
        Matcher m = ISSUE_FILE.matcher(name);
        if (!m.matches()) return null;
        Map<String, Object> issue = findIssue(m.group(1));
        if (issue == null) return null;
        String suffix = m.group(2);
        Object rel;
        if (suffix.equals("_1.zip")) rel = issue.get("enrichments");
        else if (suffix.equals("_reflow.zip")) rel = issue.get("reflow");
        else if (suffix.equals(".png") || suffix.equals(".jpg")) rel = issue.get("cover") + suffix;
        else rel = ((String) issue.get("document")).endsWith(suffix) ? issue.get("document") : null;
        return rel == null ? null : server.file((String) rel);
    }

    /** Pages of a document: the page objects of a PDF, the page1..pageN entries of an .mz. */
    private static long pages(Path document) throws IOException {
        if (document.toString().endsWith(".pdf")) {
            String text = new String(Files.readAllBytes(document), StandardCharsets.ISO_8859_1);
            return Pattern.compile("/Type\\s*/Page(?![s\\w])").matcher(text).results().count();
        }
        try (ZipFile zip = new ZipFile(document.toFile())) {
            return zip.stream().filter(e -> e.getName().matches("page\\d+")).count();
        }
    }

    private static long seconds(Path file) throws IOException {
        return Files.getLastModifiedTime(file).toMillis() / 1000;
    }

    private Map<String, Object> load(String name) throws IOException {
        return Json.object(Files.readString(server.data.resolve(name)));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> maps(Object list) {
        return list == null ? new ArrayList<>() : new ArrayList<>((List<Map<String, Object>>) list);
    }

    private static Map<String, Object> byKey(Object list, String key, Object value) {
        for (Map<String, Object> m : maps(list)) if (m.get(key) != null && m.get(key).equals(value)) return m;
        return null;
    }

    static Map<String, Object> ok(Object... keysAndValues) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", 0);
        for (int i = 0; i < keysAndValues.length; i += 2) r.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return r;
    }

    static Map<String, Object> error(int code, String message) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", 1);
        r.put("errorCode", code);
        r.put("errorMessage", message);
        return r;
    }
}
