/*
 * Drives the whole page under the host application and reports what it shows. Pages.open waits for
 * loading to finish, then the tab strip and the pager are walked to print each tab's title and the
 * card titles on each page. The pager is put back on its opening page, and the decor view is drawn
 * into a PNG. The qualifiers fix the screen size, so the picture has the same dimensions on every
 * run. Native graphics mode makes drawing into the Bitmap produce real pixels.
 */
package com.qh.mse.freevideo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qh.mse.freevideo.activity.FreeVideoActivity;
import com.qh.mse.freevideo.coffer.SlidingViewpager;
import com.qihoo.browser.HostApplication;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part: the host browser (HostApplication from stubs/) loads the plug-in and opens its
 * page, with the stub server standing in for the internet and Robolectric's MediaPlayer told how
 * long each video lasts. Prints what the page shows and saves target/host-example.png.
 * Run with: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostExample {

    /**
     * Runs once before any test, because the page asks the stub server for its data as soon as it
     * is created.
     */
    @BeforeClass
    public static void internet() throws Exception {
        Pages.server();
    }

    @Test
    public void openThePage() throws Exception {
        // open() returns only after the load cover is gone, so the tabs and pages are already
        // filled.
        FreeVideoActivity activity = Pages.open().get();
        System.out.println("Load text: " + ((TextView) activity.findViewById(R.id.video_main_load_text)).getText());
        RecyclerView tabs = activity.findViewById(R.id.video_main_indicator);
        List<String> titles = new ArrayList<>();
        // Only tabs that are laid out have holders, so each position is scrolled into view and the
        // looper is run before its holder is looked up.
        for (int i = 0; i < tabs.getAdapter().getItemCount(); i++) {
            tabs.scrollToPosition(i);
            Pages.idleFor(50);
            titles.add(((TextView) tabs.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.indicator_title)).getText().toString());
        }
        System.out.println("Tabs: " + titles);
        SlidingViewpager pager = activity.findViewById(R.id.video_main_view_vp);
        // The opening page is remembered so that the picture is taken of it after the walk.
        int opened = pager.getCurrentItem();
        // The pager has one page fewer than the tab strip, as PageRulesTest checks, so every page
        // index has an entry in titles.
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page, false);
            Pages.idleFor(50);
            System.out.println("Page " + titles.get(page) + ": " + cardTitles(currentPage(pager)));
        }
        pager.setCurrentItem(opened, false);
        // Gives posted work three seconds of looper time before the window is drawn.
        Pages.idleFor(3000);

        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File png = new File("target/host-example.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    /**
     * Pages lie side by side, so the page in view is the child whose left edge equals scrollX;
     * with 720 px pages, the third page starts at 1440. When no child lines up, the whole pager is
     * returned, and cardTitles then collects titles from every loaded page.
     */
    private static View currentPage(SlidingViewpager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        return pager;
    }

    /**
     * A depth-first walk in child order that collects the text of every view with the card title
     * id. A title view is not searched further, and a view that is neither the title nor a group
     * adds nothing.
     */
    private static List<String> cardTitles(View view) {
        List<String> titles = new ArrayList<>();
        if (view.getId() == R.id.video_item_player_title) {
            titles.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                titles.addAll(cardTitles(((ViewGroup) view).getChildAt(i)));
            }
        }
        return titles;
    }
}
