/*
 * Shows a web page, or a PDF through an embedded online viewer, inside a WebView whose header
 * shows either the given title or the URL. onCreate reads the "url" and optional "title" extras,
 * sets up the WebView and starts the load. The inner client then drives the loading dialog through
 * the shared progress dialog and the isFirstload and isReloaded flags. The dialog is shown while
 * the first page loads, and a main-frame error triggers a single reload with the dialog shown
 * again.
 */
package com.jaldarix.sphere;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldarix.tools.Helper;

import java.util.regex.Pattern;

public class WebViewActivity extends AppCompatActivity
{
    private WebView wvContent;
    private ImageView ivBack;
    private TextView tvUrl;

    private ProgressDialog progress;

    /**
     * The activity itself, held as a Context so the anonymous listener and the inner client can
     * use it.
     */
    private Context ctx = this;

    private String mUrl;
    private String title;

    /**
     * True until the first onPageFinished. It gates the dialog in onPageStarted, so later
     * navigations inside the WebView load without it.
     */
    private Boolean isFirstload = true;
    /**
     * Set once the first main-frame error has triggered a reload and never reset, so at most one
     * automatic reload happens per activity.
     */
    private Boolean isReloaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        // Color Status bar
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(ctx.getResources().getColor(R.color.sphere_statusBar));

        // Récupération des données de l'intent
        Bundle b = getIntent().getExtras();
        // getExtras returns null when the intent carries no extras, so b.getString then throws the
        // NullPointerException caught below, which shows a toast and closes the screen.
        try{
            mUrl = b.getString("url");
            title = b.getString("title");
        }
        catch (NullPointerException e){
            Helper.messageToaster(ctx, ctx.getString(R.string.generic_error));
            finish();
            // Returning stops onCreate here, so no views are bound and nothing is loaded after
            // finish().
            return;
        }

        //Liaison des champs
        tvUrl = (TextView) findViewById(R.id.tvUrl);
        wvContent = (WebView) findViewById(R.id.wvContent);
        ivBack = (ImageView) findViewById(R.id.ivBack);

        //Variables
        progress = new ProgressDialog(ctx, R.style.ProgressBarKY);

        // Toolbar btn_back
        ivBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                onBackPressed();
            }
        });

        wvContent.setWebViewClient(new ThisWebViewClient());

        // With no title the raw URL is shown at default styling; a title is shown at size 20 and
        // bold instead.
        if(title == null){
            tvUrl.setText(mUrl);
        }
        else{
            tvUrl.setText(title);
            tvUrl.setTextSize(20);
            tvUrl.setTypeface(Typeface.DEFAULT_BOLD);
        }

        wvContent.getSettings().setJavaScriptEnabled(true);
        wvContent.getSettings().setBuiltInZoomControls(true);
        // The pattern is anchored at the end and ignores case. For example ".../guide.PDF"
        // matches, but ".../guide.pdf?x=1" does not, because the query follows the extension.
        Pattern pattern = Pattern.compile("\\.pdf$", Pattern.CASE_INSENSITIVE);

        if (pattern.matcher(mUrl).find()){
            // The PDF address is appended as the url parameter of the viewer, so the WebView
            // renders the viewer page rather than fetching the file itself.
            mUrl = "http://docs.google.com/gview?embedded=true&url=" + mUrl;
        }
        else{
            // Only non-PDF pages get overview mode and a wide viewport, which lay the page out at
            // its full width and zoom out to fit the screen.
            wvContent.getSettings().setLoadWithOverviewMode(true);
            wvContent.getSettings().setUseWideViewPort(true);
        }
        wvContent.loadUrl(mUrl);
    }

    @Override
    public void onBackPressed(){
        // The WebView's resources are released before the activity closes; the WebView must not be
        // used after this call.
        wvContent.destroy();
        finish();
        super.onBackPressed();
    }

    /**
     * The loading dialog opens only for the first page. After the page itself fails to load, the
     * dialog reopens and the page reloads, once.
     */
    private class ThisWebViewClient extends WebViewClient{

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon){
            // Only page starts before the first finish open the dialog; links followed later load
            // without it.
            if(isFirstload){
                Helper.startLoadingDialog(ctx, progress);
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url){
            // A later page can finish while no dialog is open, so the dialog is only stopped when
            // it is showing.
            if(progress.isShowing())
                Helper.stopLoadingDialog(ctx, progress);

            // The flag is cleared on finish rather than on start, so every page start before the
            // first finish, such as a redirect, still calls startLoadingDialog.
            if(isFirstload)
                isFirstload = false;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error){
            // This overload is called only on API 23 and later. A failed image or script does not
            // reload the page. The dialog stays open until the reload finishes.
            if(request.isForMainFrame() && !isReloaded){
                // The flag is set before reloading so that an error from the reload itself does
                // not reload again.
                isReloaded = true;
                Helper.startLoadingDialog(ctx, progress);
                view.reload();
            }
        }
    }
}
