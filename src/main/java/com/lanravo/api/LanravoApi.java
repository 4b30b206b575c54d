package com.lanravo.api;

import com.lanravo.model.EventSubscription;
import com.lanravo.model.MoPubAdUnits;
import com.lanravo.model.PromoCode;
import com.lanravo.model.ReplaySettings;
import com.lanravo.model.SettingCell;
import com.lanravo.model.Store;
import com.lanravo.model.SupportInfo;
import com.lanravo.model.TicketzPrize;
import com.lanravo.model.TicketzTierStatus;
import com.lanravo.model.Tournament;
import com.lanravo.model.TournamentCategory;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * The interface the SDK client uses to communicate with the Lanravo server
 */
public interface LanravoApi {
	/**
	 * Returns the tournaments matching the given match code.
	 *
	 * @param matchType        Value sent as the Content-Type header
	 * @param promoCode        The match code to query tournaments for
	 * @param callback         A callback for asynchronous server response
	 */
	@GET("/v1/tournaments")
	void getTournamentsByCode(
			@Header("Content-Type") String matchType,
			@Query("match_code") String promoCode,
			Callback<Tournament[]> callback);

	/**
	 * Returns the details for a single tournament.
	 *
	 * @param tourneyId        The id of the tournament
	 * @param callback         A callback for asynchronous server response
	 */
	@GET("/v1/tournaments/{id}")
	void getTournament(@Path("id") long tourneyId, Callback<Tournament> callback);

	/**
	 * Gets the MoPub ad units associated with the game
	 *
	 * @param cb callback for asynchronous server reply
	 */
	@GET("/v1/ads/mopub")
	void getMoPubUnits(Callback<MoPubAdUnits[]> cb);

	/**
	 * Gets the MoPub ad units associated with the game, filtered by the given match value
	 *
	 * @param match the match filter
	 * @param cb callback for asynchronous server reply
	 */
	@GET("/v1/ads/mopub")
	void getMoPubUnitsMatch(
			@Query("match") String match,
			Callback<MoPubAdUnits[]> cb
	);

	/**
	 * Gets the tournament categories for the game
	 *
	 * @param cb callback for asynchronous server reply
	 */
	@GET("/v1/tournament_categories")
	void getTournamentCategories(Callback<TournamentCategory[]> cb);

	/**
	 * This {@code GET} is used to validate a promo code without claiming it.
	 *
	 * @param code the promo code
	 * @param cb callback for asynchronous server reply
	 */
	@GET("/v1/promos/{code}")
	void validatePromoCode(@Path("code") CharSequence code, Callback<PromoCode> cb);
	
	/**
	 * This {@code PATCH} is used for players to claim promo codes.
	 *
	 * @param code the promo code
	 * @param claim the promo code claim
	 * @param cb callback for asynchronous server reply
	 */
	@PATCH("/v1/promos/{code}")
	void claimPromoCode(@Path("code") String code, @Body PromoCode claim, Callback<PromoCode> cb);

	/**
	 * This {@code GET} request gets all the settings for the game
	 * @param cb
	 */
	@GET("/v1/settings")
	void getSettings(Callback<SettingCell[]> cb);

	/**
	 * This {@code GET} request gets all the replay settings for the game
	 * @param cb
	 */
	@GET("/v1/settings/replay")
	void getReplaySettings(Callback<ReplaySettings> cb);

	/**
	 * This {@code GET} request gets the current user's ticketz tier status
	 *
	 * @param cb
	*/
	@GET("/v1/ticketz")
	void getTicketzTierStatus(Callback<TicketzTierStatus> cb);

	/**
	 * This {@code GET} request gets all ticketz prizes for the game
	 *
	 * @param cb
	 */
	@GET("/v1/ticketz_prizes")
	void getTicketzPrizes(Callback<TicketzPrize[]> cb);

	/**
	 * This {@code GET} request gets the support ticket subjects
	 *
	 * @param cb
	 */
	@GET("/v1/support")
	void getSupportTicketSubjects(Callback<SupportInfo> cb);

	/**
	 * This {@code POST} request subscribes to notifications for a tournament
	 *
	 * @param event
	 * @param deviceId
	 * @param cb
	 */
	@POST("/v1/tournaments/{id}/notification_subscriptions")
	void subscribeToEvent(
			@Path("id") String event,
			@Body String deviceId,
			Callback<EventSubscription> cb
	);

	/**
	 * This {@code DELETE} request removes the notification subscriptions for a tournament
	 *
	 * @param cb
	 */
	@DELETE("/v1/tournaments/{id}/notification_subscriptions")
	void unsubscribeToEvent(
			@Path("id") String event,
			Callback<EventSubscription> cb
	);

	/**
	 * Gets dynamic store items for current user
	 * @param cb Callback
	 */
	@GET("/v1/store")
	void getStore(Callback<Store> cb);
}
