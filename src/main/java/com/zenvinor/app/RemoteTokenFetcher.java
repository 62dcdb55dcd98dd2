/*
 * Requests a Play Integrity token for a nonce and cloud project number, waiting at most 12
 * seconds, and returns it or an empty string on bad input, timeout or error.
 */
package com.zenvinor.app;

import android.content.Context;

import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.TimeUnit;

import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;

abstract class RemoteTokenFetcher {

    static String fetch(
            Context context,
            String nonce,
            String projectNumber
    ) {
        // Nonces outside 1 to 256 characters return empty without calling Play services.
        if (nonce == null
                || nonce.length() == 0
                || nonce.length() > 256) {
            return "";
        }
        try {
            String rawNumber = projectNumber == null
                    ? ""
                    : projectNumber.trim();
            // Blank or non-numeric input throws here and returns empty; " 42 " parses as 42.
            long number = Long.parseLong(rawNumber);
            if (number <= 0) return "";
            if (context == null) return "";
            // Tasks.await blocks, so this must run off the main thread.
            IntegrityTokenResponse result = Tasks.await(
                    IntegrityManagerFactory.create(context).requestIntegrityToken(
                            IntegrityTokenRequest.builder()
                                    .setNonce(nonce)
                                    .setCloudProjectNumber(number)
                                    .build()),
                    12,
                    TimeUnit.SECONDS);
            String token = result == null ? null : result.token();
            return token == null ? "" : token;
        } catch (Throwable ignored) {
            return "";
        }
    }
}
