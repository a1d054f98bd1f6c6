package com.lorradex.builder;

import com.lorradex.config.AppConfig;
import com.lorradex.info.AdShowInfo;

/** Starts an {@link AdShowInfo.Builder} from an existing AdShowInfo, to build a changed copy. */
public class AdShowInfoBuilder {

    public static AdShowInfo.Builder from(AdShowInfo info) {
        return new AdShowInfo.Builder(AppConfig.getContext())
                .setRitId(info.getRitId())
                .setAdKey(info.getAdKey())
                .setAdCount(info.getAdCount())
                .setWidth(info.getWidth())
                .setHeight(info.getHeight());
    }
}
