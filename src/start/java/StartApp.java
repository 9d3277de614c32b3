/*
 * Robolectric test that resolves the app's launcher activity from its launch intent and runs it
 * through setup. It then renders the decor view to a PNG and prints every shown TextView. Native
 * graphics mode makes draw produce real pixels, and the qualifiers fix the screen size.
 */
import android.app.Activity;
import android.graphics.*;
import android.view.*;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;

/** Starts the app as Android does, draws the launcher activity's window to target/screen.png and prints its texts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1080dp-h1920dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        // Null if the manifest declares no launcher activity, in which case the next line fails.
        var launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.fendario.hawk");
        String launcher = launch.getComponent().getClassName();
        View root = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), launch).setup().get()
                .getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + launcher + "; on screen:");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // isShown is false if this view or any ancestor is not VISIBLE. Empty text prints the hint
        // in brackets, and a missing hint prints as [null].
        if (view instanceof TextView text && view.isShown())
            System.out.println("  " + (text.length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
    }
}
