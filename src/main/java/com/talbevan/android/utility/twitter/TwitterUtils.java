/*
 * Wraps twitter4j calls for the app and keeps the signed-in account's credentials and profile in
 * SharedPreferences through EvletoMGR. isAuthenticated builds a Twitter client from the stored
 * token pair plus the consumer key and secret from string resources. The posting, following and
 * search helpers all take that client. showUser can save the name, screen name and profile image
 * URL, which with the token pair make up the five keys isAuthBool requires. clearCredentials
 * writes null to those same five keys, and the action helpers pass twitter4j exceptions straight
 * to the caller.
 */
package com.talbevan.android.utility.twitter;

import android.content.Context;
import android.content.SharedPreferences;

import com.talbevan.android.R;
import com.talbevan.android.utility.EvletoMGR;

import java.util.List;

import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Relationship;
import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;

/**
 * Tweet the data
 * 
 */
public class TwitterUtils
{

    public static Twitter isAuthenticated(Context context, SharedPreferences settings)
    {
        // Stays null unless both token and tokenSecret are stored, so callers must null-check the
        // result before using it.
        Twitter twitter = null;
        String token = EvletoMGR.getString("token", null, settings);
        String tokenSecret = EvletoMGR.getString("tokenSecret", null, settings);

        if (token != null && tokenSecret != null) {
            AccessToken accessToken = new AccessToken(token, tokenSecret);

            twitter = new TwitterFactory().getInstance();
            twitter.setOAuthConsumer(context.getString(R.string.CONSUMER_KEY), context.getString(R.string.CONSUMER_SECRET));
            twitter.setOAuthAccessToken(accessToken);
        }

        return twitter;

    }

    /**
     * Reports true only when all five stored values are non-null. A token pair without the saved
     * profile fields still counts as not signed in here, unlike isAuthenticated, which needs only
     * the pair.
     */
    public static Boolean isAuthBool(SharedPreferences settings)
    {

        String token = EvletoMGR.getString("token", null, settings);
        String tokenSecret = EvletoMGR.getString("tokenSecret", null, settings);
        String name = EvletoMGR.getString("name", null, settings);
        String screenName = EvletoMGR.getString("screenName", null, settings);
        String profileImageURL = EvletoMGR.getString("profileImageURL", null, settings);

        if (token == null) {
            return false;
        }

        else if (tokenSecret == null) {
            return false;
        }

        else if (name == null) {
            return false;
        }

        else if (screenName == null) {
            return false;
        }

        else if (profileImageURL == null) {
            return false;
        }

        return true;
    }

    public static void clearCredentials(SharedPreferences settings)
    {
        EvletoMGR.storeString("token", null, settings);
        EvletoMGR.storeString("tokenSecret", null, settings);
        EvletoMGR.storeString("name", null, settings);
        EvletoMGR.storeString("screenName", null, settings);
        EvletoMGR.storeString("profileImageURL", null, settings);
    }

    public static void sendTweet(Twitter twitter, String msg) throws Exception
    {
        twitter.updateStatus(msg);
    }

    public static void replyTweet(Twitter twitter, String msg, long idTweet) throws Exception
    {
        // Marks the new status as a reply to idTweet, so it threads under that tweet instead of
        // posting on its own.
        twitter.updateStatus(new StatusUpdate(msg).inReplyToStatusId(idTweet));
    }

    public static void reTweet(Twitter twitter, long statusId) throws Exception
    {
        twitter.retweetStatus(statusId);
    }

    public static void addToFavorites(Twitter twitter, long idTweet) throws Exception
    {
        twitter.createFavorite(idTweet);
    }

    public static void createFriendship(Twitter twitter, String user) throws Exception
    {
        twitter.createFriendship(user);
    }

    public static void destroyFriendship(Twitter twitter, String user) throws Exception
    {
        twitter.destroyFriendship(user);
    }

    public static User showUser(Twitter twitter, String screenName, boolean store, SharedPreferences settings)
            throws Exception
    {
        User result = twitter.showUser(screenName);

        // With store false the user is only looked up. With true the stored profile fields are
        // overwritten, and the screen name saved is the one passed in rather than the one
        // returned.
        if (store) {

            EvletoMGR.storeString("name", result.getName(), settings);
            EvletoMGR.storeString("screenName", screenName, settings);
            EvletoMGR.storeString("profileImageURL", result.getBiggerProfileImageURL(), settings);
        }
        return result;
    }

    public static Boolean checkFriendship(Twitter twitter, String eventAccount) throws Exception
    {
        // Asks about eventAccount as source and the signed-in user as target, so the result is
        // true when the signed-in user follows eventAccount.
        Relationship relation = twitter.showFriendship(eventAccount, twitter.getScreenName());
        return relation.isSourceFollowedByTarget();
    }

    public static List<Status> getTweets(Twitter twitter, Query query) throws Exception
    {
        // Returns only the tweets of this one result page; further pages are not fetched.
        QueryResult result = twitter.search(query);
        return result.getTweets();

    }

}
