/*
 * Wraps the promotion DAO so that callers store one promotion response at a time and watch the
 * stored promotions as LiveData.
 */
package lv.inbox.v2.promotion

import androidx.lifecycle.LiveData
import lv.inbox.v2.promotion.data.PromotionListDao
import lv.inbox.v2.promotion.data.PromotionListResponse

class PromotionListRepository(private val promotionDao: PromotionListDao) {

    fun insert(promotionListResponse: PromotionListResponse) {
        // Clearing first leaves only the newest response in the table, because each row is keyed
        // by its whole map.
        promotionDao.cleanTable()
        promotionDao.insert(promotionListResponse)
    }


    fun getAllPromotions(): LiveData<PromotionListResponse> {
        return promotionDao.getAllPromotions()
    }
}
