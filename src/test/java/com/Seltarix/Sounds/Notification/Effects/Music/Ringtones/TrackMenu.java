package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.lang.reflect.Field;

import static org.junit.Assert.fail;

/**
 * What the tests do on the screen's list as a user would: long-press a row and pick a choice of
 * its per-track menu; and a look at the playlist the screen shows.
 */
final class TrackMenu {
    private TrackMenu() {
    }

    /** Opens the row's context menu and picks the item of the group. */
    static void choose(final Audio470303 activity, final int position, final int group) {
        final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        recycler.getLayoutManager().findViewByPosition(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        fail("no menu item of group " + group);
    }

    /** The playlist the screen shows. */
    static Playlist playlistOf(final Audio470303 activity) {
        try {
            final Field field = Audio470303.class.getDeclaredField("playlist");
            field.setAccessible(true);
            return (Playlist) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
