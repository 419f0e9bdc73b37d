// The start: hosts the app under Robolectric as Android would (see AppHost). It starts the
// stand-in server on the port that res/raw/defaults names, launches the manifest's launcher
// activity (cmApp comes from the manifest), lets it settle, then prints the screen reached and
// writes a PNG screenshot to target/start.png. It asserts nothing. Run: mvn -q test -Pstart
package com.pelnobex.campusm;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		AppHost host = new AppHost(Integer.parseInt(new java.util.Properties() {{
			load(new java.io.FileInputStream("src/main/res/raw/defaults"));
		}}.getProperty("baseURL").replaceAll(".*:(\\d+).*", "$1")));
		try {
			Activity current = host.launch();
			System.out.println("Activity: " + current.getClass().getName());
			System.out.println("Title: " + current.getTitle());
			View root = current.getWindow().getDecorView();
			print(root);
			Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(b));
			try (FileOutputStream out = new FileOutputStream("target/start.png")) {
				b.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: target/start.png");
		} finally {
			host.stop();
		}
	}

	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
