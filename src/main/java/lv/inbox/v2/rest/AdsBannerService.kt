/*
 * Declares the Retrofit calls for ads and promotions. Two suspend GETs on the same script path
 * differ only in the query they send and the model they parse. impressionCall requests whatever
 * full URL it is given and discards the body.
 */
package lv.inbox.v2.rest

import lv.inbox.mailapp.rest.model.AdsBanner
import lv.inbox.v2.promotion.data.PromotionListResponse

import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

interface AdsBannerService {

  /**
   * Shares its path with promotionList; the two differ only in their query parameters and in the
   * response type the body is parsed into.
   */
  @GET("/emiter/bx_appl.js")
  suspend fun getBannerInfo(@Query("id") type: String, @Query("consumer") consumer: String,
                            @Query("lang") language: String, @Query("age") age: String?,
                            @Query("gender") gender: String?, @Query("uid") id: String?,
                            @Query("did") domainId: String?, @Query("g") isLocationAccepted: String?): AdsBanner

  /**
   * Sends only id, consumer and lang. The parameter named showNames fills the consumer query.
   */
  @GET("/emiter/bx_appl.js")
  suspend fun promotionList(@Query("id") type: String, @Query("consumer") showNames: String,
                            @Query("lang") language: String): PromotionListResponse

  @GET
  suspend fun impressionCall(@Url url: String?)
}
