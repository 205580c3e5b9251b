package com.welveren.nativeData.channels;

import android.content.Context;
import android.util.Log;

import com.welveren.nativeData.LocalStorage;
import com.welveren.nativeData.Logger;

import java.util.Arrays;
import java.util.List;

public class ListOfChannels{
    /**
     * Fixed-size list of singletons. getList mutates these shared objects.
     */
    private static final List<Channel> channels = Arrays.asList(
            ChannelWifi.getInstance()
                // add other channels here
    );

    public static List<Channel> getList(Context context){
        // boot logger
        Logger.setLogger(new Logger("WelverenNativeData"));
        Logger logger = Logger.getLogger();

        // get storage and check on the db what channels are activated
        LocalStorage lStorage = new LocalStorage(context);
        // Stored as a comma-separated list of channel names, e.g. "wifi-monitoring".
        String enabledChannelsFromDB = lStorage.getItem("enabledChannels");
        logger.log(Log.DEBUG, "[ListOfChannels] enabled channels: " + enabledChannelsFromDB);
        // A missing key is saved as empty, so later reads find a value. Every channel then ends up
        // disabled.
        if(enabledChannelsFromDB == null){
            logger.log(Log.DEBUG, "[ListOfChannels] enabled channels is empty");
            lStorage.setItem("enabledChannels", "");
            enabledChannelsFromDB = "";
        }

        // Splitting "" gives one empty element, which matches no channel name.
        String[] enabledChannels = enabledChannelsFromDB.split(",");

        // for the channel list, if a channel is in the db and on android source code, enable it
        for(Channel channel : channels){
            boolean found = false;
            for(String enabledChannel : enabledChannels){
                logger.log(Log.DEBUG, "[ListOfChannels] comparing " + enabledChannel + " to " + channel.name);
                // Exact match with no trimming, so a value like "a, wifi-monitoring" would not
                // match.
                if(channel.name.equals(enabledChannel)){
                    channel.enable();
                    logger.log(Log.DEBUG, "[ListOfChannels] enabled " + enabledChannel);
                    found = true;
                    break;
                }
            }

            // if the channel is not in the enabled list from the db, disable it
            if(!found){
                logger.log(Log.DEBUG, "[ListOfChannels] disabled " + channel.name);
                channel.disable();
            }
        }

        return channels;
    }
}
