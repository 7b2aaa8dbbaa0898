/*
 * Covers purchases. Without billing, the store tab and the buy activity both stay on their spinner
 * with no list adapter. The receipt signature check accepts a receipt only under the key that
 * signed it. Product loading is repeated under the balance policy, and the master-slave policy is
 * always restored afterwards.
 */
package com.oblelia.app.jokesphone.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.dao.ProductsDao;
import com.oblelia.app.jokesphone.huawei.fragments.ComprasAndroidFragment;
import com.oblelia.app.jokesphone.huawei.utils.PurchaseSecurity;

import es.zalridex.modumapi.models.http.ModumClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

/**
 * Buying credits. Billing is not here (the real client answers BILLING_UNAVAILABLE), so the
 * store shows no products and nothing is bought; the purchase check stays in force.
 */
@RunWith(RobolectricTestRunner.class)
public class ComprasTest {

    @Test
    public void storeTabAndBuyScreenShowNoProductsWithoutBilling() throws Exception {
        String did = TestSupport.device("compras-store");
        TestSupport.post("/lua/jokesphone/user/create.lua", "{\"did\":\"" + did + "\",\"tags\":{}}");
        // The extra fragment_to_open set to 2 opens the main screen on its store page.
        ComprasAndroidFragment store = ScreenHelp.openMain(new Intent(ScreenHelp.app(), MainActivity.class).putExtra("fragment_to_open", 2), ComprasAndroidFragment.class);
        // The condition is never true, so this only pumps the looper for the whole timeout.
        TestSupport.idleUntil(() -> false, 2);  // time for billing to answer
        // A spinner that is still visible and a list with no adapter together mean that no
        // products arrived.
        assertEquals(View.VISIBLE, store.requireView().findViewById(R.id.progressBar1).getVisibility());
        assertNull(((RecyclerView) store.requireView().findViewById(R.id.recyclerCompras)).getAdapter());

        // The buy screen lists nothing either. (The main screen's buy button does not reach it here:
        // it first logs through the Facebook SDK, which nothing initialises.)
        ComprasAndroidActivity screen = Robolectric.buildActivity(ComprasAndroidActivity.class).setup().get();
        TestSupport.idleUntil(() -> false, 2);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progressBar1).getVisibility());
        assertNull(((ListView) screen.findViewById(R.id.list_items)).getAdapter());
    }

    @Test
    public void purchaseCheckRefusesReceiptsTheAppsKeyDidNotSign() throws Exception {
        String receipt = "{\"orderId\":\"GPA.0001\",\"productId\":\"bromas7\",\"purchaseToken\":\"token-7\",\"purchaseState\":0}";
        // A new key pair that the app does not know signs the receipt with SHA1withRSA.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair other = generator.generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(other.getPrivate());
        signer.update(receipt.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        // getEncoded gives the X.509 form of the public key, Base64-encoded here as verifyPurchase
        // expects.
        String otherKey = Base64.getEncoder().encodeToString(other.getPublic().getEncoded());

        // The check does verify signatures: the signer's own key accepts the receipt, not a changed one.
        assertTrue(PurchaseSecurity.verifyPurchase(otherKey, receipt, signature));
        // Changing the product id in the signed text makes the same signature fail.
        assertFalse(PurchaseSecurity.verifyPurchase(otherKey, receipt.replace("bromas7", "bromas60"), signature));
        // The app's key did not sign it, so the app refuses it, as it refuses a missing or broken signature.
        assertFalse(PurchaseSecurity.verifyValidSignature(receipt, signature));
        // An empty signature and a signature that is not valid Base64 must both be refused, not
        // thrown.
        assertFalse(PurchaseSecurity.verifyValidSignature(receipt, ""));
        assertFalse(PurchaseSecurity.verifyValidSignature(receipt, "not base64 !"));
    }

    @Test
    public void productsLoadUnderTheBalancePolicyFromTheOneEndpoint() {
        TestSupport.device("compras-products");
        // The policy is static, so the finally block puts master-slave back, or later tests would
        // run under balance.
        ModumClient.setBalancePolicy();
        try {
            // Eight calls check that every call under the policy returns products, not just the
            // first.
            for (int i = 0; i < 8; i++) assertFalse(ProductsDao.getProductList().isEmpty());
        } finally {
            ModumClient.setMasterSlavePolicy();
        }
    }
}
