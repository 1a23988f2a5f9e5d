/*
 * Checks RetrofitHelper.apiCall against the TestHost server. A valid token reaches onSuccess with
 * the body text, a rejected token reaches onError with status and text, and a refused connection
 * reaches onError with -1. Two calls in flight each answer their own callback.
 */
package com.obnerel.lite.app

import com.obnerel.lite.app.api.RetrofitHelper
import com.obnerel.lite.app.api.request.LoginRequest
import com.obnerel.lite.app.utils.AppConfig
import okhttp3.ResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    /** What the helper reported, and whether the call itself came back. */
    private class Outcome : RetrofitHelper.ConnectionCallBack {
        var body: String? = null
        var code: Int? = null
        var error: String? = null
        var answered = false
        /**
         * The body is read into a string inside the callback, so the test can compare it after the
         * call is done.
         */
        override fun onSuccess(body: Response<ResponseBody>?) { this.body = body?.body()?.string(); code = body?.code() }
        override fun onError(code: Int, error: String?) { this.code = code; this.error = error }
    }

    /** Runs [call] through RetrofitHelper.apiCall and waits until the call itself has come back. */
    private fun apiCall(helper: RetrofitHelper, call: Call<ResponseBody>): Outcome {
        val out = Outcome()
        // Delegates every Call method to the real call but wraps enqueue, so answered turns true
        // only after the helper's own callback has returned.
        val watched = object : Call<ResponseBody> by call {
            override fun enqueue(callback: Callback<ResponseBody>) = call.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(c: Call<ResponseBody>, r: Response<ResponseBody>) { callback.onResponse(c, r); out.answered = true }
                override fun onFailure(c: Call<ResponseBody>, t: Throwable) { callback.onFailure(c, t); out.answered = true }
            })
        }
        helper.apiCall(watched, out)
        // The result of waitFor is asserted, so a call that never answers fails the test.
        assertTrue(TestHost.waitFor { out.answered })
        return out
    }

    private fun bioCall(helper: RetrofitHelper, token: String) = helper.api().getBiometric(null, null, null, "Bearer $token")

    @Before fun setUp() = TestHost.reset()
    @After fun tearDown() = TestHost.reset()

    @Test fun apiCallReportsSuccess() {
        val helper = RetrofitHelper()
        val login = LoginRequest().apply { login = "demo"; password = "demo1234" }
        // Logs in synchronously first, to get a real token for the biometric call.
        val token = helper.api().postLogin(null, null, null, login).execute().body()!!.token
        val out = apiCall(helper, bioCall(helper, token))
        assertEquals(200, out.code)
        // The expected bioEnabled value is read from the backend's record for "demo", so the test
        // does not hard-code it.
        assertEquals("{\"bioEnabled\":\"${TestHost.backend.member("demo", "bioEnabled")}\",\"currency\":\"MYR\"}", out.body)
    }

    @Test fun apiCallStatusAndFailureHandling() {
        // A rejected call (401): onError with the status and the answer's text.
        val helper = RetrofitHelper()
        val rejected = apiCall(helper, bioCall(helper, "expired"))
        assertEquals(401, rejected.code)
        assertEquals("{\"error\":\"unauthorized\"}", rejected.error)
        assertNull(rejected.body)
        // No answer at all (nothing listens on the port): onError with -1 and the failure's text.
        val port = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        AppConfig.setAppDomain("http://127.0.0.1:$port")
        val refused = RetrofitHelper()
        // The shared domain is restored right away for other helpers. The assertions below rely on
        // refused keeping the unused port it was built with.
        AppConfig.setAppDomain(TestHost.baseUrl)
        val failed = apiCall(refused, bioCall(refused, "any"))
        assertEquals(-1, failed.code)
        assertTrue(failed.error!!, failed.error!!.contains("127.0.0.1:$port"))
    }

    @Test fun overlappingCallsEachAnswerTheirOwnCallback() {
        val helper = RetrofitHelper()
        val first = Outcome()
        // first is not waited on before the second call goes out, so both are in flight together.
        // The check after that shows the first callback still got its own 401.
        helper.apiCall(bioCall(helper, "expired"), first)
        assertEquals(401, apiCall(helper, bioCall(helper, "expired")).code)
        assertTrue(TestHost.waitFor { first.code == 401 })
    }
}
