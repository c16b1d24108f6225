package com.brinedor.instapage.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The server replacement's catalogue: music, album styles, templates and the JS engine, read from
 * catalogue.json in the data folder. The music files, album-style zips and the JS-engine zip are made
 * from the files beside it and put among the served files, with the stand-in icons beside it: icon.png for
 * pages, album styles, templates and music, avatar.png for users without a photo.
 */
final class Catalogue {
    private final JSONObject data;
    private final Map<String, JSONObject> musicById = new HashMap<>();
    private final Map<String, Integer> styleTheme = new HashMap<>();

    Catalogue(File dir, Map<String, byte[]> files) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(new File(dir, "catalogue.json").toPath()), StandardCharsets.UTF_8));
        for (String icon : new String[]{"icon.png", "avatar.png"}) {
            files.put(icon, Files.readAllBytes(new File(dir, icon).toPath()));
        }
        JSONArray musicGroups = data.getJSONArray("musicGroups");
        for (int i = 0; i < musicGroups.length(); i++) {
            JSONArray musics = musicGroups.getJSONObject(i).getJSONArray("musics");
            for (int j = 0; j < musics.length(); j++) {
                JSONObject m = musics.getJSONObject(j);
                musicById.put(m.getString("id"), m);
                String file = m.getString("file");
                files.put("music/" + file, Files.readAllBytes(new File(dir, "music/" + file).toPath()));
            }
        }
        JSONArray albumGroups = data.getJSONArray("albumGroups");
        for (int i = 0; i < albumGroups.length(); i++) {
            JSONArray ids = albumGroups.getJSONObject(i).getJSONArray("albums");
            for (int j = 0; j < ids.length(); j++) {
                // a style's own section is the last group listing it (the first group is "Recommended")
                styleTheme.put(ids.getString(j), albumGroups.getJSONObject(i).getInt("themeType"));
            }
        }
        Iterator<String> styleIds = data.getJSONObject("albumStyles").keys();
        while (styleIds.hasNext()) {
            String id = styleIds.next();
            File styleDir = new File(dir, "albums/" + id);
            ZipWriter zip = new ZipWriter();
            addTree(zip, styleDir, "");
            files.put("albums/" + id + ".zip", zip.finish());
        }
        JSONObject js = data.getJSONObject("js");
        ZipWriter zip = new ZipWriter();
        JSONArray jsFiles = js.getJSONArray("files");
        for (int i = 0; i < jsFiles.length(); i++) {
            zip.add(jsFiles.getString(i), Files.readAllBytes(new File(dir, "js/" + js.getString("name") + "/" + jsFiles.getString(i)).toPath()));
        }
        files.put("js/" + js.getString("name") + ".zip", zip.finish());
    }

    JSONArray musicGroups(String base) throws JSONException {
        JSONArray groups = new JSONArray();
        JSONArray musicGroups = data.getJSONArray("musicGroups");
        for (int i = 0; i < musicGroups.length(); i++) {
            JSONObject g = musicGroups.getJSONObject(i);
            JSONArray musics = new JSONArray();
            for (int j = 0; j < g.getJSONArray("musics").length(); j++) {
                musics.put(music(g.getJSONArray("musics").getJSONObject(j), g.getInt("themeType"), base));
            }
            groups.put(new JSONObject().put("themeType", g.getInt("themeType")).put("name", g.getString("name")).put("musics", musics));
        }
        return groups;
    }

    JSONArray searchMusic(String keyword, String base) throws JSONException {
        String k = keyword.toLowerCase(Locale.ROOT);
        JSONArray found = new JSONArray();
        JSONArray groups = musicGroups(base);
        for (int i = 0; i < groups.length(); i++) {
            JSONArray musics = groups.getJSONObject(i).getJSONArray("musics");
            for (int j = 0; j < musics.length(); j++) {
                JSONObject m = musics.getJSONObject(j);
                if (m.getString("title").toLowerCase(Locale.ROOT).contains(k) || m.getString("singer").toLowerCase(Locale.ROOT).contains(k)) {
                    found.put(m);
                }
            }
        }
        return found;
    }

    JSONArray albumGroups(String base) throws JSONException {
        JSONArray groups = new JSONArray();
        JSONArray albumGroups = data.getJSONArray("albumGroups");
        for (int i = 0; i < albumGroups.length(); i++) {
            JSONObject g = albumGroups.getJSONObject(i);
            JSONArray albums = new JSONArray();
            for (int j = 0; j < g.getJSONArray("albums").length(); j++) {
                albums.put(albumStyle(g.getJSONArray("albums").getString(j), g.getInt("themeType"), base));
            }
            groups.put(new JSONObject().put("themeType", g.getInt("themeType")).put("name", g.getString("name")).put("albums", albums));
        }
        return groups;
    }

    /** The album style with its own section's themeType; a style not in the catalogue is just its id. */
    JSONObject albumStyle(String albumId, String base) throws JSONException {
        Integer theme = styleTheme.get(albumId);
        return theme == null ? new JSONObject().put("albumId", albumId) : albumStyle(albumId, theme, base);
    }

    private JSONObject albumStyle(String albumId, int themeType, String base) throws JSONException {
        JSONObject s = data.getJSONObject("albumStyles").getJSONObject(albumId);
        JSONObject m = musicById.get(s.getString("musicId"));
        return new JSONObject().put("albumId", albumId).put("albumName", s.getString("albumName"))
                .put("albumType", s.getString("albumType")).put("themeType", themeType)
                .put("icon", base + "files/icon.png").put("zipUrl", base + "files/albums/" + albumId + ".zip")
                .put("music", new JSONObject().put("musicId", m.getString("id")).put("musicName", m.getString("title"))
                        .put("musicUrl", base + "files/music/" + m.getString("file")));
    }

    JSONArray templateGroups(String albumId, String base) throws JSONException {
        JSONArray groups = new JSONArray();
        JSONArray source = data.getJSONObject("templates").optJSONArray(albumId);
        for (int i = 0; source != null && i < source.length(); i++) {
            JSONObject g = source.getJSONObject(i);
            JSONArray templates = new JSONArray();
            for (int j = 0; j < g.getJSONArray("templates").length(); j++) {
                JSONObject t = g.getJSONArray("templates").getJSONObject(j);
                templates.put(new JSONObject().put("id", t.getInt("id")).put("albumid", albumId).put("imgNum", t.getInt("imgNum"))
                        .put("title", t.getString("title")).put("icon", base + "files/icon.png").put("themeType", g.getInt("themeType")));
            }
            groups.put(new JSONObject().put("themeType", g.getInt("themeType")).put("name", g.getString("name")).put("templates", templates));
        }
        return groups;
    }

    JSONObject jsConfig(String base) throws JSONException {
        JSONObject js = data.getJSONObject("js");
        return new JSONObject().put("version", js.getString("version")).put("zipUrl", base + "files/js/" + js.getString("name") + ".zip");
    }

    private JSONObject music(JSONObject m, int themeType, String base) throws JSONException {
        return new JSONObject().put("id", m.getString("id")).put("title", m.getString("title")).put("singer", m.getString("singer"))
                .put("icon", base + "files/icon.png").put("url", base + "files/music/" + m.getString("file")).put("zipUrl", "")
                .put("dataSource", "online").put("uploader", "myPage").put("themeType", themeType);
    }

    private static void addTree(ZipWriter zip, File dir, String prefix) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) return;
        java.util.Arrays.sort(children);
        for (File f : children) {
            if (f.isDirectory()) {
                addTree(zip, f, prefix + f.getName() + "/");
            } else {
                zip.add(prefix + f.getName(), Files.readAllBytes(f.toPath()));
            }
        }
    }

    private static final class ZipWriter {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final ZipOutputStream out = new ZipOutputStream(bytes);

        void add(String name, byte[] content) throws IOException {
            out.putNextEntry(new ZipEntry(name));
            out.write(content);
            out.closeEntry();
        }

        byte[] finish() throws IOException {
            out.close();
            return bytes.toByteArray();
        }
    }
}
