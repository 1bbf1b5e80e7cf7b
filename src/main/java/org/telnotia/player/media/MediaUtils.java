package org.telnotia.player.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.player.FileTypes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.telnotia.player.PlaybackService;
import org.telnotia.player.gui.PlaybackServiceActivity;
import org.telnotia.player.gui.video.VideoPlayerActivity;
import org.telnotia.player.util.Toaster;

/**
 * Opens media the lists hand over: songs (and videos flagged 8, played as audio) go to the
 * PlaybackService queue, a video goes to VideoPlayerActivity.
 */
public class MediaUtils {

    /**
     * Plays the list from position. The list is copied at once, so the caller may change it
     * afterwards. When the service is not running yet, it is started and the list is loaded once
     * it is bound.
     */
    public static void openList(Context context, List<MediaWrapper> list, int position) {
        if (list == null || list.isEmpty()) {
            return;
        }
        if (position < 0 || position >= list.size()) {
            position = 0;
        }
        MediaWrapper media = list.get(position);
        if (media.getType() == 0 && !media.hasFlag(8)) {
            VideoPlayerActivity.start(context, media.getUri(), false);
            return;
        }
        final ArrayList<MediaWrapper> queue = new ArrayList<>(list);
        final int start = position;
        PlaybackService service = PlaybackService.getInstance();
        if (service != null) {
            service.load(queue, start);
            return;
        }
        final PlaybackServiceActivity.ServiceConnectionHelper[] helper = new PlaybackServiceActivity.ServiceConnectionHelper[1];
        helper[0] = new PlaybackServiceActivity.ServiceConnectionHelper(context, new PlaybackService.Client.Callback() {
            private boolean loaded = false;

            @Override
            public void onConnected(PlaybackService service) {
                if (!loaded) {
                    loaded = true;
                    service.load(queue, start);
                    helper[0].disconnect();
                }
            }

            @Override
            public void onDisconnected() {
            }
        });
        helper[0].connect();
    }

    /**
     * Opens one address: a local song plays through the service, a local video in
     * VideoPlayerActivity, anything else is handed to the app that claims it.
     */
    public static void openStream(Context context, String address) {
        if (address == null) {
            return;
        }
        String path = address.startsWith("file://") ? Uri.parse(address).getPath() : address;
        File file = new File(path);
        if (file.exists()) {
            Uri uri = Uri.fromFile(file);
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            String extension = dot != -1 ? name.substring(dot).toLowerCase() : "";
            if (FileTypes.AUDIO_EXTENSIONS.contains(extension)) {
                ArrayList<MediaWrapper> list = new ArrayList<>();
                list.add(new MediaWrapper(uri, 1));
                openList(context, list, 0);
            } else {
                VideoPlayerActivity.start(context, uri, true);
            }
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toaster.showToast("Can't open the address", Toast.LENGTH_SHORT);
        }
    }
}
