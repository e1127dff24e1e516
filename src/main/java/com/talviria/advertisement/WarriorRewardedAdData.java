/*
 * Holds the local ad list and the ad chosen to play. loadLocalConfig appends two entries that
 * share one raw video, so each call adds two more. randomAd picks an entry, and getCurrentAdInfo
 * falls back to the first entry if none was picked. Both need a loaded list, because get(0) throws
 * on an empty one.
 */
package com.talviria.advertisement;

import com.talviria.R;

import java.util.ArrayList;
import java.util.List;

public class WarriorRewardedAdData {

    private static WarriorRewardedAdData m_Inst;

    public static WarriorRewardedAdData getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorRewardedAdData();
        }
        return m_Inst;
    }

    private List<RewardedAdInfo> m_RewardedAdInfos = new ArrayList<>();

    private RewardedAdInfo m_CurrentPlayAdInfo = null;

    public void loadLocalConfig() {
        m_RewardedAdInfos.add(newAdInfo(1, "ad1", R.raw.reward_ad_1, 0.01f, 100));
        m_RewardedAdInfos.add(newAdInfo(2, "ad2", R.raw.reward_ad_1, 0.01f, 100));
    }

    private RewardedAdInfo newAdInfo(int id, String name, int rawId, double price, int weight) {
        RewardedAdInfo adInfo = new RewardedAdInfo();
        adInfo.id = id;
        adInfo.price = price;
        adInfo.rawId = rawId;
        adInfo.name = name;
        adInfo.weight = weight;
        return adInfo;
    }

    public RewardedAdInfo getCurrentAdInfo() {
        if (m_CurrentPlayAdInfo == null) {
            m_CurrentPlayAdInfo = m_RewardedAdInfos.get(0);
        }
        return m_CurrentPlayAdInfo;
    }

    public void randomAd() {
        // Uniform index in [0, size): with two entries, a Math.random() of 0.73 gives floor(1.46)
        // = 1, the second entry.
        int random = (int) Math.floor(Math.random() * m_RewardedAdInfos.size());
        m_CurrentPlayAdInfo = m_RewardedAdInfos.get(random);
    }

    public class RewardedAdInfo {
        public int id;
        public String name;
        public double price;
        public int rawId;
        public int weight;
    }
}
