/*
 * Build-time stand-in for the kotlin-android-extensions compiler plugin, which cannot run here.
 * Reads res/layout/*.xml and writes, for each layout, the package
 * kotlinx.android.synthetic.main.<layout> with one Activity extension property per view id,
 * typed by the view's tag and backed by findViewById.
 * Usage: java SyntheticViews.java <res dir> <output dir>
 */
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SyntheticViews {
    private static final Pattern TAG = Pattern.compile("<([A-Za-z][\\w.]*)\\b([^>]*)>", Pattern.DOTALL);
    private static final Pattern ID = Pattern.compile("android:id=\"@\\+id/(\\w+)\"");

    public static void main(String[] args) throws Exception {
        File[] layouts = new File(args[0], "layout").listFiles((dir, name) -> name.endsWith(".xml"));
        for (File layout : layouts) {
            String name = layout.getName().replace(".xml", "");
            Map<String, String> views = new LinkedHashMap<>();
            Matcher tag = TAG.matcher(Files.readString(layout.toPath()));
            while (tag.find()) {
                Matcher id = ID.matcher(tag.group(2));
                if (id.find()) views.putIfAbsent(id.group(1), viewClass(tag.group(1)));
            }
            StringBuilder out = new StringBuilder("package kotlinx.android.synthetic.main." + name + "\n\n"
                    + "import android.app.Activity\nimport com.lorderia.passportscanner.R\n\n");
            views.forEach((id, type) -> out.append("val Activity.").append(id).append(": ").append(type)
                    .append("\n    get() = findViewById<").append(type).append(">(R.id.").append(id).append(")!!\n\n"));
            File dir = new File(args[1], "kotlinx/android/synthetic/main/" + name);
            dir.mkdirs();
            Files.writeString(new File(dir, "Views.kt").toPath(), out);
        }
    }

    private static String viewClass(String tag) {
        if (tag.contains(".")) return tag;
        return (tag.equals("View") || tag.equals("ViewStub") ? "android.view." : "android.widget.") + tag;
    }
}
