package com.lorradex.nil;

import org.json.JSONObject;

/** The render config that traffic mix applied to an ad. */
public class TrafficMixHolder {

    private JSONObject renderConfig;

    public void setRenderConfig(JSONObject renderConfig) {
        this.renderConfig = renderConfig;
    }

    public JSONObject getRenderConfig() {
        return renderConfig;
    }
}
