// Stands in for the cloud storage services and their sign-in (not rebuilt): Dropbox API v2, Microsoft
// Graph (OneDrive) and its token endpoint, Evernote's OAuth endpoint and Thrift user/note stores,
// Google's OAuth2 token endpoint and Drive v2. One HTTP server on 127.0.0.1 answers the calls the
// app's StorageServiceIfc implementations make, from a local folder (default
// stubs/standin/cloud/data): its top-level folders are the folders (Evernote: notebooks, with one
// note per file holding the file as resource), their files the files. Tokens: any token it handed
// out is accepted; a token starting with "expired" is refused as each service refuses an expired one.
package standin.cloud;

import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteMetadata;
import com.evernote.edam.notestore.NotesMetadataList;
import com.evernote.edam.type.Data;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.ResourceAttributes;
import com.evernote.edam.type.User;
import com.evernote.thrift.TBase;
import com.evernote.thrift.TException;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.protocol.TField;
import com.evernote.thrift.protocol.TList;
import com.evernote.thrift.protocol.TMessage;
import com.evernote.thrift.protocol.TMessageType;
import com.evernote.thrift.protocol.TProtocolUtil;
import com.evernote.thrift.protocol.TStruct;
import com.evernote.thrift.protocol.TType;
import com.evernote.thrift.transport.TTransport;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

/**
 * Answers every request from the folder tree that the constructor scans once, so files added or
 * removed later stay unseen until restart. File sizes, dates and bytes are still read live. route
 * sends each path to one handler per service. Each handler checks the token in its own way, then
 * lists, searches or returns stored file bytes.
 */
public final class CloudStandin {

    /** A folder or file of the data folder; id is stable (from its relative path). */
    static final class Item {
        final String id;
        final String name;
        final File file;
        final Item parent;

        Item(String id, String name, File file, Item parent) {
            this.id = id;
            this.name = name;
            this.file = file;
            this.parent = parent;
        }

        boolean isDir() {
            return file.isDirectory();
        }
    }

    private final HttpServer server;
    private final Item root;
    private final Map<String, Item> items = new LinkedHashMap<>();
    private int tokens = 0;

    private CloudStandin(File data, int port) throws IOException {
        root = new Item("root", "", data, null);
        items.put(root.id, root);
        scan(root);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-standin");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", exchange -> {
            try {
                route(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
    }

    /** Starts the server on 127.0.0.1 (port 0: a free one) serving the files of data. */
    public static CloudStandin start(File data, int port) throws IOException {
        CloudStandin standin = new CloudStandin(data, port);
        standin.server.start();
        return standin;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** Points the app's settings (system properties) at this server. */
    public CloudStandin applyClientSettings() {
        for (Map.Entry<String, String> e : clientSettings().entrySet()) {
            System.setProperty(e.getKey(), e.getValue());
        }
        return this;
    }

    public Map<String, String> clientSettings() {
        Map<String, String> settings = new LinkedHashMap<>();
        settings.put("dropbox.url", baseUrl() + "/");
        settings.put("onedrive.graph.url", baseUrl() + "/graph/v1.0");
        settings.put("onedrive.oauth.url", baseUrl() + "/onedrive/token");
        settings.put("evernote.url", baseUrl() + "/evernote");
        settings.put("google.oauth.url", baseUrl() + "/google/");
        settings.put("google.drive.root", baseUrl() + "/google/");
        return settings;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = 18090;
        File data = new File("stubs/standin/cloud/data");
        for (String arg : args) {
            if (arg.startsWith("port=")) {
                port = Integer.parseInt(arg.substring(5));
            } else if (arg.startsWith("data=")) {
                data = new File(arg.substring(5));
            }
        }
        CloudStandin standin = start(data, port);
        System.out.println("cloud stand-in on " + standin.baseUrl() + ", serving " + data.getAbsolutePath());
        for (Map.Entry<String, String> e : standin.clientSettings().entrySet()) {
            System.out.println("-D" + e.getKey() + "=" + e.getValue());
        }
    }

    private void scan(Item folder) {
        File[] files = folder.file.listFiles();
        if (files == null) {
            return;
        }
        java.util.Arrays.sort(files);
        for (File f : files) {
            String rel = data().toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
            Item item = new Item(hex(md5(rel.getBytes(StandardCharsets.UTF_8))).substring(0, 16), f.getName(), f, folder);
            items.put(item.id, item);
            if (f.isDirectory()) {
                scan(item);
            }
        }
    }

    private File data() {
        return root.file;
    }

    private List<Item> children(Item folder) {
        List<Item> list = new ArrayList<>();
        for (Item item : items.values()) {
            if (item.parent == folder) {
                list.add(item);
            }
        }
        return list;
    }

    private List<Item> search(Item folder, String key) {
        List<Item> list = new ArrayList<>();
        for (Item item : items.values()) {
            if (item != root && item.name.toLowerCase(Locale.US).contains(key.toLowerCase(Locale.US))) {
                for (Item p = item.parent; p != null; p = p.parent) {
                    if (p == folder) {
                        list.add(item);
                        break;
                    }
                }
            }
        }
        return list;
    }

    private static String mime(String name) {
        String n = name.toLowerCase(Locale.US);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (n.endsWith(".png")) {
            return "image/png";
        } else if (n.endsWith(".pdf")) {
            return "application/pdf";
        } else if (n.endsWith(".xlsx")) {
            return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        }
        return "application/octet-stream";
    }

    private static String iso(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    private synchronized String newToken(String prefix) {
        return prefix + "-token-" + (++tokens);
    }

    private static boolean expired(String token) {
        // Any non-empty token that does not start with expired passes, including tokens never
        // issued, whereas each real service refuses unknown tokens.
        return token == null || token.isEmpty() || token.startsWith("expired");
    }

    private static String bearer(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
    }

    private void route(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/graph/v1.0/")) {
            graph(exchange, path.substring("/graph/v1.0".length()));
        } else if (path.equals("/onedrive/token")) {
            // Issues a token for any request without reading the grant, code or client
            // credentials, unlike Microsoft's token endpoint, which validates them.
            json(exchange, 200, "{\"token_type\":\"Bearer\",\"expires_in\":3600,\"access_token\":\"" + newToken("onedrive") + "\"}");
        } else if (path.startsWith("/google/")) {
            google(exchange, path.substring("/google".length()));
        } else if (path.startsWith("/evernote/")) {
            evernote(exchange, path.substring("/evernote".length()));
        } else if (path.startsWith("/2/") || path.startsWith("/oauth2/")) {
            dropbox(exchange, path);
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    // ---- Microsoft Graph (OneDrive) ----

    private void graph(HttpExchange exchange, String path) throws IOException {
        if (expired(bearer(exchange))) {
            json(exchange, 401, "{\"error\":{\"code\":\"InvalidAuthenticationToken\",\"message\":\"Access token has expired.\"}}");
            return;
        }
        if (path.equals("/me")) {
            json(exchange, 200, "{\"displayName\":\"Stand-in User\",\"userPrincipalName\":\"user@example.com\"}");
            return;
        }
        String rest;
        Item item;
        if (path.startsWith("/me/drive/root")) {
            item = root;
            rest = path.substring("/me/drive/root".length());
        } else if (path.startsWith("/me/drive/items/")) {
            String tail = path.substring("/me/drive/items/".length());
            int slash = tail.indexOf('/');
            item = items.get(slash < 0 ? tail : tail.substring(0, slash));
            rest = slash < 0 ? "" : tail.substring(slash);
        } else {
            item = null;
            rest = "";
        }
        if (item == null) {
            json(exchange, 404, "{\"error\":{\"code\":\"itemNotFound\",\"message\":\"Item does not exist\"}}");
        } else if (rest.equals("/children")) {
            json(exchange, 200, graphList(children(item)));
        } else if (rest.startsWith("/search(q='")) {
            String key = rest.substring("/search(q='".length(), rest.length() - 2).replace("''", "'");
            json(exchange, 200, graphList(search(item, key)));
        } else if (rest.equals("/content") || rest.equals("/thumbnails/0/medium/content")) {
            send(exchange, 200, mime(item.name), Files.readAllBytes(item.file.toPath()));
        } else {
            json(exchange, 400, "{\"error\":{\"code\":\"invalidRequest\",\"message\":\"unsupported\"}}");
        }
    }

    private String graphList(List<Item> list) {
        StringBuilder sb = new StringBuilder("{\"value\":[");
        for (int i = 0; i < list.size(); i++) {
            Item item = list.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("id", item.id);
            o.addProperty("name", item.name);
            o.addProperty("lastModifiedDateTime", iso(item.file.lastModified()));
            JsonObject parent = new JsonObject();
            parent.addProperty("id", item.parent.id);
            o.add("parentReference", parent);
            if (item.isDir()) {
                JsonObject folder = new JsonObject();
                folder.addProperty("childCount", children(item).size());
                o.add("folder", folder);
            } else {
                o.addProperty("size", item.file.length());
                JsonObject file = new JsonObject();
                file.addProperty("mimeType", mime(item.name));
                o.add("file", file);
            }
            sb.append(i == 0 ? "" : ",").append(o);
        }
        return sb.append("]}").toString();
    }

    // ---- Google OAuth2 and Drive v2 ----

    private void google(HttpExchange exchange, String path) throws IOException {
        if (path.equals("/o/oauth2/token")) {
            Map<String, String> form = form(exchange);
            // Only an expired refresh token is refused; codes, client id and secret are never
            // checked, unlike Google's endpoint.
            if ("refresh_token".equals(form.get("grant_type")) && expired(form.get("refresh_token"))) {
                json(exchange, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"Token has been expired or revoked.\"}");
                return;
            }
            // The id_token is unsigned (alg none) and carries only an email claim, whereas Google
            // signs its ID tokens.
            String idToken = b64("{\"alg\":\"none\"}") + "." + b64("{\"email\":\"user@example.com\"}") + ".";
            // The authorization code "expired" gets an access token that has already expired.
            String access = "expired".equals(form.get("code")) ? "expired-" + newToken("google") : newToken("google");
            json(exchange, 200, "{\"access_token\":\"" + access + "\",\"expires_in\":3600,"
                    + "\"refresh_token\":\"google-refresh\",\"token_type\":\"Bearer\",\"id_token\":\"" + idToken + "\"}");
            return;
        }
        if (path.equals("/o/oauth2/revoke")) {
            // Any revoke succeeds and nothing is invalidated, so a revoked token keeps working
            // here.
            json(exchange, 200, "{}");
            return;
        }
        String token = bearer(exchange);
        if (token == null) {
            String query = exchange.getRequestURI().getRawQuery();
            token = query == null ? null : query(query).get("oauth_token");
        }
        if (expired(token)) {
            json(exchange, 401, "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\","
                    + "\"errors\":[{\"reason\":\"authError\",\"message\":\"Invalid Credentials\"}]}}");
            return;
        }
        if (path.equals("/drive/v2/files")) {
            String q = exchange.getRequestURI().getRawQuery() == null ? null
                    : query(exchange.getRequestURI().getRawQuery()).get("q");
            List<Item> list = new ArrayList<>();
            if (q == null) {
                // With no q, every item including folders is listed in one response with no
                // nextPageToken, where Drive pages results.
                list.addAll(items.values());
                list.remove(root);
            } else {
                // Only the text between the first and last apostrophe of q is used, as a parent
                // id; all other query terms, such as trashed or mimeType tests, are ignored,
                // unlike Drive's query language.
                Item parent = items.get(q.substring(q.indexOf('\'') + 1, q.lastIndexOf('\'')));
                if (parent != null) {
                    list.addAll(children(parent));
                }
            }
            StringBuilder sb = new StringBuilder("{\"kind\":\"drive#fileList\",\"items\":[");
            for (int i = 0; i < list.size(); i++) {
                sb.append(i == 0 ? "" : ",").append(driveFile(list.get(i)));
            }
            json(exchange, 200, sb.append("]}").toString());
        } else if (path.startsWith("/drive/v2/download/") || path.startsWith("/drive/v2/thumbnail/")) {
            Item item = items.get(path.substring(path.lastIndexOf('/') + 1));
            if (item == null || item.isDir()) {
                json(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"File not found\"}}");
            } else {
                // Thumbnail requests also get the whole file rather than a scaled image.
                send(exchange, 200, mime(item.name), Files.readAllBytes(item.file.toPath()));
            }
        } else {
            json(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}");
        }
    }

    private JsonObject driveFile(Item item) {
        String base = baseUrl() + "/google/drive/v2/";
        JsonObject o = new JsonObject();
        o.addProperty("kind", "drive#file");
        o.addProperty("id", item.id);
        o.addProperty("title", item.name);
        o.addProperty("selfLink", base + "files/" + item.id);
        o.addProperty("modifiedDate", iso(item.file.lastModified()));
        o.addProperty("mimeType", item.isDir() ? "application/vnd.google-apps.folder" : mime(item.name));
        if (!item.isDir()) {
            o.addProperty("fileSize", String.valueOf(item.file.length()));
            o.addProperty("downloadUrl", base + "download/" + item.id);
            o.addProperty("thumbnailLink", base + "thumbnail/" + item.id);
        }
        JsonObject labels = new JsonObject();
        labels.addProperty("trashed", false);
        o.add("labels", labels);
        JsonObject parent = new JsonObject();
        parent.addProperty("kind", "drive#parentReference");
        parent.addProperty("id", item.parent.id);
        parent.addProperty("selfLink", base + "files/" + item.id + "/parents/" + item.parent.id);
        parent.addProperty("parentLink", base + "files/" + item.parent.id);
        parent.addProperty("isRoot", item.parent == root);
        com.google.gson.JsonArray parents = new com.google.gson.JsonArray();
        parents.add(parent);
        o.add("parents", parents);
        return o;
    }

    // ---- Dropbox API v2 ----

    private void dropbox(HttpExchange exchange, String path) throws IOException {
        if (path.equals("/oauth2/token")) {
            // Issues a token for any request without checking code or client credentials, unlike
            // Dropbox.
            json(exchange, 200, "{\"access_token\":\"" + newToken("dropbox") + "\",\"token_type\":\"bearer\",\"uid\":\"1\",\"account_id\":\"dbid:AAH4f99T0taONIb-OurWxbNQ6ywGRopQngc\"}");
            return;
        }
        if (expired(bearer(exchange))) {
            json(exchange, 401, "{\"error_summary\":\"expired_access_token/\",\"error\":{\".tag\":\"expired_access_token\"}}");
            return;
        }
        String arg = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
        String body = arg != null ? arg : new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        JsonObject params = body.trim().isEmpty() || body.trim().equals("null") ? new JsonObject()
                : JsonParser.parseString(body).getAsJsonObject();
        switch (path) {
            case "/2/users/get_current_account":
                json(exchange, 200, "{\"account_id\":\"dbid:AAH4f99T0taONIb-OurWxbNQ6ywGRopQngc\",\"name\":{\"given_name\":\"Stand-in\",\"surname\":\"User\","
                        + "\"familiar_name\":\"Stand-in\",\"display_name\":\"Stand-in User\",\"abbreviated_name\":\"SU\"},"
                        + "\"email\":\"user@example.com\",\"email_verified\":true,\"disabled\":false,\"locale\":\"en\","
                        + "\"referral_link\":\"http://127.0.0.1/\",\"is_paired\":false,\"account_type\":{\".tag\":\"basic\"},"
                        + "\"root_info\":{\".tag\":\"user\",\"root_namespace_id\":\"1\",\"home_namespace_id\":\"1\"}}");
                return;
            case "/2/files/list_folder": {
                Item folder = byDropboxPath(params.get("path").getAsString());
                if (folder == null) {
                    dropboxPathNotFound(exchange);
                    return;
                }
                StringBuilder sb = new StringBuilder("{\"entries\":[");
                List<Item> list = children(folder);
                for (int i = 0; i < list.size(); i++) {
                    sb.append(i == 0 ? "" : ",").append(dropboxMetadata(list.get(i)));
                }
                // All children come in one page with a fixed cursor; list_folder/continue is not
                // answered and falls to the 400 default.
                json(exchange, 200, sb.append("],\"cursor\":\"c\",\"has_more\":false}").toString());
                return;
            }
            case "/2/files/search": {
                Item folder = byDropboxPath(params.get("path").getAsString());
                if (folder == null) {
                    dropboxPathNotFound(exchange);
                    return;
                }
                StringBuilder sb = new StringBuilder("{\"matches\":[");
                List<Item> list = search(folder, params.get("query").getAsString());
                for (int i = 0; i < list.size(); i++) {
                    sb.append(i == 0 ? "" : ",").append("{\"match_type\":{\".tag\":\"filename\"},\"metadata\":")
                            .append(dropboxMetadata(list.get(i))).append("}");
                }
                json(exchange, 200, sb.append("],\"more\":false,\"start\":").append(list.size()).append("}").toString());
                return;
            }
            case "/2/files/download":
            case "/2/files/get_thumbnail": {
                Item item = byDropboxPath(params.get("path").getAsString());
                if (item == null || item.isDir()) {
                    dropboxPathNotFound(exchange);
                    return;
                }
                // get_thumbnail returns the whole file unchanged here, where Dropbox returns a
                // scaled image.
                exchange.getResponseHeaders().add("Dropbox-API-Result", dropboxMetadata(item).toString());
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(item.file.toPath()));
                return;
            }
            default:
                json(exchange, 400, "{\"error_summary\":\"unsupported\"}");
        }
    }

    private Item byDropboxPath(String path) {
        // "/" is taken as the root here, while Dropbox itself wants the empty string for the root
        // and rejects "/".
        if (path.isEmpty() || path.equals("/")) {
            return root;
        }
        for (Item item : items.values()) {
            if (dropboxPath(item).equalsIgnoreCase(path)) {
                return item;
            }
        }
        return null;
    }

    private String dropboxPath(Item item) {
        return item == root ? "" : dropboxPath(item.parent) + "/" + item.name;
    }

    private JsonObject dropboxMetadata(Item item) {
        JsonObject o = new JsonObject();
        o.addProperty(".tag", item.isDir() ? "folder" : "file");
        o.addProperty("name", item.name);
        o.addProperty("id", "id:" + item.id);
        o.addProperty("path_lower", dropboxPath(item).toLowerCase(Locale.US));
        o.addProperty("path_display", dropboxPath(item));
        if (!item.isDir()) {
            o.addProperty("client_modified", iso(item.file.lastModified()));
            o.addProperty("server_modified", iso(item.file.lastModified()));
            // Every file reports the same rev, where Dropbox gives each revision its own.
            o.addProperty("rev", "0123456789abc");
            o.addProperty("size", item.file.length());
        }
        return o;
    }

    private void dropboxPathNotFound(HttpExchange exchange) throws IOException {
        json(exchange, 409, "{\"error_summary\":\"path/not_found/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}");
    }

    // ---- Evernote: OAuth, user store and note store (Thrift binary over HTTP) ----

    private void evernote(HttpExchange exchange, String path) throws Exception {
        if (path.equals("/oauth")) {
            // Any request gets a token with an empty secret; the request body is read and
            // discarded without checking consumer key or signature.
            readAll(exchange.getRequestBody());
            String shard = baseUrl() + "/evernote/shard/s1/";
            String answer = "oauth_token=" + enc("S=s1:U=1:E=ffff:C=1:P=1:A=standin:V=2:H=" + newToken("evernote"))
                    + "&oauth_token_secret=&edam_shard=s1&edam_userId=1&edam_expires=" + (System.currentTimeMillis() + 86400000L)
                    + "&edam_noteStoreUrl=" + enc(shard + "notestore") + "&edam_webApiUrlPrefix=" + enc(shard);
            send(exchange, 200, "application/x-www-form-urlencoded", answer.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/shard/s1/thm/note/")) {
            String guid = path.substring("/shard/s1/thm/note/".length()).replace(".png", "");
            Map<String, String> form = form(exchange);
            Item item = items.get(guid);
            if (expired(form.get("auth")) || item == null) {
                send(exchange, expired(form.get("auth")) ? 401 : 404, "text/plain", new byte[0]);
            } else {
                // Returns the whole file labelled image/jpeg whatever its real type, rather than a
                // rendered thumbnail.
                send(exchange, 200, "image/jpeg", Files.readAllBytes(item.file.toPath()));
            }
        } else if (path.equals("/edam/user") || path.equals("/shard/s1/notestore")) {
            thrift(exchange);
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** Arguments of a Thrift call, by field id: strings, booleans, binaries and NoteFilter structs. */
    private void thrift(HttpExchange exchange) throws Exception {
        byte[] requestBytes = readAll(exchange.getRequestBody());
        ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
        TBinaryProtocol in = new TBinaryProtocol(new StreamTransport(new java.io.ByteArrayInputStream(requestBytes), null));
        TBinaryProtocol out = new TBinaryProtocol(new StreamTransport(null, responseBytes));
        TMessage message = in.readMessageBegin();
        Map<Short, Object> args = new LinkedHashMap<>();
        in.readStructBegin();
        while (true) {
            TField field = in.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }
            if (field.type == TType.STRING) {
                args.put(field.id, in.readBinary().array());
            } else if (field.type == TType.BOOL) {
                args.put(field.id, in.readBool());
            } else if (field.type == TType.I32) {
                args.put(field.id, in.readI32());
            } else if (field.type == TType.STRUCT && message.name.equals("findNotesMetadata") && field.id == 2) {
                NoteFilter filter = new NoteFilter();
                filter.read(in);
                args.put(field.id, filter);
            } else {
                TProtocolUtil.skip(in, field.type);
            }
            in.readFieldEnd();
        }
        in.readStructEnd();
        in.readMessageEnd();

        String token = str(args.get((short) 1));
        Object result;
        byte resultType = TType.STRUCT;
        if (expired(token)) {
            EDAMUserException e = new EDAMUserException(EDAMErrorCode.AUTH_EXPIRED);
            e.setParameter("authenticationToken");
            reply(out, message, null, (byte) 0, e);
        } else {
            switch (message.name) {
                // The user carries only an id and a username; other User fields Evernote fills
                // stay unset.
                case "getUser": {
                    User user = new User();
                    user.setId(1);
                    user.setUsername("standin");
                    result = user;
                    break;
                }
                case "listNotebooks": {
                    List<Notebook> notebooks = new ArrayList<>();
                    for (Item folder : children(root)) {
                        if (folder.isDir()) {
                            Notebook notebook = new Notebook();
                            notebook.setGuid(folder.id);
                            notebook.setName(folder.name);
                            notebooks.add(notebook);
                        }
                    }
                    result = notebooks;
                    resultType = TType.LIST;
                    break;
                }
                case "listLinkedNotebooks":
                    // No linked notebooks are ever reported.
                    result = new ArrayList<TBase>();
                    resultType = TType.LIST;
                    break;
                case "findNotesMetadata": {
                    NoteFilter filter = (NoteFilter) args.get((short) 2);
                    int offset = (Integer) args.get((short) 3);
                    int max = (Integer) args.get((short) 4);
                    List<Item> notes = new ArrayList<>();
                    for (Item item : items.values()) {
                        boolean inNotebook = item.parent != null && item.parent != root && !item.isDir()
                                && (filter.getNotebookGuid() == null || filter.getNotebookGuid().equals(item.parent.id));
                        // Words are matched as a case-insensitive substring of the title, not
                        // through Evernote's search grammar. The result spec in field 5 is
                        // skipped, so every page entry carries guid, title, length, updated and
                        // notebook guid whatever was asked.
                        boolean matches = filter.getWords() == null
                                || item.name.toLowerCase(Locale.US).contains(filter.getWords().toLowerCase(Locale.US));
                        if (inNotebook && matches) {
                            notes.add(item);
                        }
                    }
                    List<NoteMetadata> page = new ArrayList<>();
                    for (int i = offset; i < notes.size() && i < offset + max; i++) {
                        Item item = notes.get(i);
                        NoteMetadata meta = new NoteMetadata();
                        meta.setGuid(item.id);
                        meta.setTitle(item.name);
                        meta.setContentLength(enml(item).length());
                        meta.setUpdated(item.file.lastModified());
                        meta.setNotebookGuid(item.parent.id);
                        page.add(meta);
                    }
                    result = new NotesMetadataList(offset, notes.size(), page);
                    break;
                }
                case "getNote":
                case "getNoteContent":
                case "getResource":
                case "getResourceByHash": {
                    // getResourceByHash looks up field 2, the note guid, and ignores the hash.
                    // This works only because each note here has exactly one resource sharing its
                    // id.
                    Item item = items.get(str(args.get((short) 2)));
                    if (item == null || item.isDir()) {
                        com.evernote.edam.error.EDAMNotFoundException e = new com.evernote.edam.error.EDAMNotFoundException();
                        // The identifier is Note.guid even for getResource and getResourceByHash.
                        e.setIdentifier("Note.guid");
                        reply(out, message, null, (byte) 0, e);
                        send(exchange, 200, "application/x-thrift", responseBytes.toByteArray());
                        return;
                    }
                    if (message.name.equals("getNoteContent")) {
                        result = enml(item);
                        resultType = TType.STRING;
                    } else if (message.name.equals("getNote")) {
                        Note note = new Note();
                        note.setGuid(item.id);
                        note.setTitle(item.name);
                        note.setNotebookGuid(item.parent.id);
                        note.setUpdated(item.file.lastModified());
                        if (Boolean.TRUE.equals(args.get((short) 3))) {
                            note.setContent(enml(item));
                        }
                        List<Resource> resources = new ArrayList<>();
                        resources.add(resource(item, Boolean.TRUE.equals(args.get((short) 4))));
                        note.setResources(resources);
                        result = note;
                    } else {
                        // getResource(token, guid, withData, ...); getResourceByHash(token, noteGuid, hash, withData, ...)
                        short withData = message.name.equals("getResource") ? (short) 3 : (short) 4;
                        result = resource(item, Boolean.TRUE.equals(args.get(withData)));
                    }
                    break;
                }
                default:
                    // An unsupported call ends as an HTTP 500 plain-text reply from the catch in
                    // the constructor, not as a Thrift exception.
                    throw new IOException("unsupported Thrift call " + message.name);
            }
            reply(out, message, result, resultType, null);
        }
        send(exchange, 200, "application/x-thrift", responseBytes.toByteArray());
    }

    private static void reply(TBinaryProtocol out, TMessage message, Object success, byte type, TBase<?> exception)
            throws TException {
        out.writeMessageBegin(new TMessage(message.name, TMessageType.REPLY, message.seqid));
        out.writeStructBegin(new TStruct(message.name + "_result"));
        if (exception != null) {
            short id = exception instanceof EDAMUserException ? (short) 1
                    : exception instanceof com.evernote.edam.error.EDAMNotFoundException ? (short) 3 : (short) 2;
            out.writeFieldBegin(new TField("e", TType.STRUCT, id));
            exception.write(out);
            out.writeFieldEnd();
        } else {
            out.writeFieldBegin(new TField("success", type, (short) 0));
            if (type == TType.STRING) {
                out.writeString((String) success);
            } else if (type == TType.LIST) {
                List<?> list = (List<?>) success;
                out.writeListBegin(new TList(TType.STRUCT, list.size()));
                for (Object o : list) {
                    ((TBase<?>) o).write(out);
                }
                out.writeListEnd();
            } else {
                ((TBase<?>) success).write(out);
            }
            out.writeFieldEnd();
        }
        out.writeFieldStop();
        out.writeStructEnd();
        out.writeMessageEnd();
    }

    private Resource resource(Item item, boolean withData) throws IOException {
        byte[] bytes = Files.readAllBytes(item.file.toPath());
        Data data = new Data();
        data.setBodyHash(md5(bytes));
        data.setSize(bytes.length);
        if (withData) {
            data.setBody(bytes);
        }
        Resource resource = new Resource();
        resource.setGuid(item.id);
        // Resource and note share one guid here, whereas Evernote gives each resource its own.
        resource.setNoteGuid(item.id);
        resource.setMime(mime(item.name));
        resource.setData(data);
        ResourceAttributes attributes = new ResourceAttributes();
        attributes.setFileName(item.name);
        resource.setAttributes(attributes);
        return resource;
    }

    private String enml(Item item) throws IOException {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\">"
                + "<en-note><div>" + item.name + "</div><en-media type=\"" + mime(item.name) + "\" hash=\""
                + hex(md5(Files.readAllBytes(item.file.toPath()))) + "\"/></en-note>";
    }

    /** A Thrift transport over an input or output stream. */
    private static final class StreamTransport extends TTransport {
        private final InputStream in;
        private final OutputStream out;

        StreamTransport(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        @Override
        public boolean isOpen() {
            return true;
        }

        @Override
        public void open() {
        }

        @Override
        public void close() {
        }

        @Override
        public int read(byte[] buf, int off, int len) throws com.evernote.thrift.transport.TTransportException {
            try {
                int n = in.read(buf, off, len);
                if (n < 0) {
                    throw new com.evernote.thrift.transport.TTransportException("end of request");
                }
                return n;
            } catch (IOException e) {
                throw new com.evernote.thrift.transport.TTransportException(e);
            }
        }

        @Override
        public void write(byte[] buf, int off, int len) throws com.evernote.thrift.transport.TTransportException {
            try {
                out.write(buf, off, len);
            } catch (IOException e) {
                throw new com.evernote.thrift.transport.TTransportException(e);
            }
        }
    }

    // ---- helpers ----

    private static String str(Object bytes) {
        return bytes == null ? null : new String((byte[]) bytes, StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        return query(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String enc(String s) {
        return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String b64(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static byte[] md5(byte[] bytes) {
        try {
            return MessageDigest.getInstance("MD5").digest(bytes);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static void json(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }
}
