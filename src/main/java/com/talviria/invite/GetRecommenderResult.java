package com.talviria.invite;

import java.util.List;

/**
 * recommenders holds the extra data string of each game request received.
 */
public class GetRecommenderResult {
    public boolean result;
    public List<String> recommenders;
}
