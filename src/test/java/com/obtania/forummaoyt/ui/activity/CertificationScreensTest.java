/*
 * Runs the company and personal certification screens end to end: the status screen decides
 * whether to open the submit screen or the view screen, the submit screen uploads a picture and
 * asks for confirmation in a dialog, and the view screen leads back to a resubmit. Results are
 * checked in Store's certifications and pictures tables and by fetching the uploaded picture back
 * from its URL. The intent each screen starts is fed into SignedIn.start to open the next screen.
 */
package com.obtania.forummaoyt.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static com.obtania.forummaoyt.ui.activity.MemberSession.text;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import com.obtania.forummaoyt.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import stubserver.Harness;
import stubserver.Store;

/** Certification status, submit (with picture upload and the confirm dialog) and view. */
@RunWith(RobolectricTestRunner.class)
public class CertificationScreensTest {

    @Test
    public void uncertifiedUserSubmitsCompanyCertificate() throws Exception {
        SignedIn.as("lina2020");
        CertificationActivity status = SignedIn.start(CertificationActivity.class, new Intent());
        Harness.await(() -> text(status, R.id.certification_tv).length() > 0);
        // The expected status text ends in a space, and the comparison is exact.
        assertEquals("未认证 ", text(status, R.id.certification_tv));
        status.findViewById(R.id.company_layout).performClick();
        // An uncertified user is sent to the submit screen; the recorded intent is then used to
        // start it.
        Intent intent = SignedIn.next(status, SubmitCertificationActivity.class);

        SubmitCertificationActivity submit = SignedIn.start(SubmitCertificationActivity.class, intent);
        // Writes a real 40x30 PNG into the cache directory so that the upload has image bytes to
        // send.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "licence.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Hands the file to the screen as if a picker had returned it with RESULT_OK; request code
        // 0 is used.
        submit.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        ((EditText) submit.findViewById(R.id.number)).setText("91330100MA2B000001");
        submit.findViewById(R.id.submit_bt).performClick();
        // The submit button only opens a confirmation dialog; the request is sent only when
        // dialogsubmit inside it is clicked.
        ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.dialogsubmit).performClick();
        Harness.await(submit::isFinishing);
        assertEquals("认证审核提交成功", ShadowToast.getTextOfLatestToast());
        // uid "2" is lina2020. After submission verify_status is 2, and exactly one picture has
        // been stored.
        JSONObject cert = Store.find("certifications", "uid", "2");
        assertEquals(2, cert.getInt("verify_status"));
        assertEquals("91330100MA2B000001", cert.getString("company_certification_code"));
        assertEquals(1, Store.table("pictures").size());

        CertificationActivity again = SignedIn.start(CertificationActivity.class, new Intent());
        Harness.await(() -> text(again, R.id.certification_tv).length() > 0);
        again.findViewById(R.id.company_layout).performClick();
        // With a certificate on record, the same status row now opens the view screen instead of
        // the submit screen.
        Intent shown = SignedIn.next(again, ShowCertificationActivity.class);
        String picture = shown.getStringExtra("certificationImgUrl");
        ShowCertificationActivity show = SignedIn.start(ShowCertificationActivity.class, shown);
        show.findViewById(R.id.resubmit_bt).performClick();
        // Resubmitting carries the stored picture URL into the submit screen.
        assertEquals(picture, SignedIn.next(show, SubmitCertificationActivity.class).getStringExtra("certificationImgUrl"));
        // Fetching that URL must return exactly the bytes stored for the upload, which ties the
        // URL to the stored picture.
        try (InputStream in = new URL(picture).openStream()) {
            assertArrayEquals((byte[]) Store.table("pictures").get(0).get("bytes"), in.readAllBytes());
        }
    }

    @Test
    public void certifiedUserViewsTheCertificate() throws Exception {
        SignedIn.as("zhangwei");
        CertificationActivity status = SignedIn.start(CertificationActivity.class, new Intent());
        Harness.await(() -> text(status, R.id.certification_tv).length() > 0);
        // A certified user gets the certified status text.
        assertEquals("已认证 ", text(status, R.id.certification_tv));
        status.findViewById(R.id.company_layout).performClick();
        Intent intent = SignedIn.next(status, ShowCertificationActivity.class);

        ShowCertificationActivity show = SignedIn.start(ShowCertificationActivity.class, intent);
        assertEquals("公司资质认证", text(show, R.id.titletext));
        assertEquals("证书编号：91310000MA1FL0001X", text(show, R.id.code_tv));
        show.findViewById(R.id.resubmit_bt).performClick();
        // Resubmit passes the existing certificate number on as certificationCode.
        assertEquals("91310000MA1FL0001X", SignedIn.next(show, SubmitCertificationActivity.class).getStringExtra("certificationCode"));
    }

    @Test
    public void personalCertificateNumberIsStoredAsTyped() throws Exception {
        SignedIn.as("zhangwei");
        // companyorperson "2" picks the personal certificate, which is stored as
        // person_certification_code. An image URL is given, so no picture has to be picked.
        SubmitCertificationActivity submit = SignedIn.start(SubmitCertificationActivity.class, new Intent()
                .putExtra("companyorperson", "2").putExtra("certificationImgUrl", "http://api.forum.example/qcimg/0"));
        ((EditText) submit.findViewById(R.id.number)).setText("粤建安B 2024 0012");
        submit.findViewById(R.id.submit_bt).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.dialogsubmit).performClick();
        Harness.await(submit::isFinishing);
        // uid "1" is zhangwei.
        assertEquals("粤建安B 2024 0012", Store.find("certifications", "uid", "1").getString("person_certification_code"));
    }
}
