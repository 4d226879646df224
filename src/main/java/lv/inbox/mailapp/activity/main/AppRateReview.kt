/*
 * Records the request time, then asks the Play review manager for a review flow and launches it on
 * the given activity once the request succeeds.
 */
package lv.inbox.mailapp.activity.main

import android.app.Activity
import android.content.Context
import com.google.android.play.core.review.ReviewManagerFactory

/**
 * Google Play's in-app review. The time it is asked for is kept under "REVIEW_MANAGER", as for
 * the Huawei review, so that EnvelopeListFragment asks again only 60 days later.
 */
class AppRateReview {
    companion object {
        fun showRateApp(context: Context?, activity: Activity?) {
            // A null context or activity skips everything, including storing the time.
            if (context == null || activity == null) return
            context.getSharedPreferences("REVIEW_MANAGER", Context.MODE_PRIVATE).edit()
                .putLong("REVIEW_MANAGER", System.currentTimeMillis()).apply()
            val manager = ReviewManagerFactory.create(context)
            // A failed request is dropped without retry or message.
            manager.requestReviewFlow().addOnCompleteListener { request ->
                if (request.isSuccessful) manager.launchReviewFlow(activity, request.result)
            }
        }
    }
}
