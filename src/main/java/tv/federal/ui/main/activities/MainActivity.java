package tv.federal.ui.main.activities;

import android.content.Context;
import android.content.Intent;

import tv.federal.data.responses.Channels;
import tv.federal.ui.base.activities.BaseActivity;

public class MainActivity extends BaseActivity {

    public static Intent getStartIntent(Context context, Channels channels, int channelId) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("key_channels", channels);
        intent.putExtra("key_channel_id", channelId);
        return intent;
    }
}
