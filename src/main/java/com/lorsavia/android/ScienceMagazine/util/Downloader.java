/*
 * Prefetches an issue's page images, thumbnails, article contents and page-link responses into the
 * on-disk cache, one service operation at a time. The add methods check each item's cache file and
 * count every item in totalCount, but queue an operation only for items not yet on disk, so
 * progress starts at the number already cached. startDownload hands the first queued operation to
 * the LorsaviaService. Each success or failure callback, including the image ones, advances
 * progress, notifies the listener and sends the next operation until progress reaches totalCount.
 * Call downloadIssue or downloadArticles before startDownload.
 */
package com.lorsavia.android.ScienceMagazine.util;

import android.content.Context;

import com.lorsavia.android.ScienceMagazine.adapters.PageAdapter;
import com.lorsavia.android.ScienceMagazine.service.ImageServiceDelegate;
import com.lorsavia.android.ScienceMagazine.service.ServiceDelegate;
import com.lorsavia.android.ScienceMagazine.service.LorsaviaService;
import com.lorsavia.android.ScienceMagazine.service.operations.ImageServiceOperation;
import com.lorsavia.android.ScienceMagazine.service.operations.ServiceOperationImpl;
import com.lorsavia.android.ScienceMagazine.service.operations.json.WSArticleOperation;
import com.lorsavia.android.ScienceMagazine.service.operations.json.WSPageLinksOperation;
import com.lorsavia.android.ScienceMagazine.widgets.WSImageView;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.PageMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Downloader implements ImageServiceDelegate, ServiceDelegate
{
    private static final String LOG_TAG = "Downloader";

    private DocumentMetadata metadata;
    private LorsaviaService service;
    private DownloadListener listener;
    private Context context;
    /**
     * Pending operations, taken from the front as each is sent, so they run in the order added,
     * one per finished callback.
     */
    private ArrayList<ServiceOperationImpl> operations = new ArrayList<ServiceOperationImpl>();

    private boolean useLowResThumbs = false;
    /**
     * Read only by runNextOperation, so cancelling stops further operations but not the one
     * already sent, whose callback still arrives and advances progress.
     */
    private volatile boolean cancelled;

    /**
     * Counts every item considered, cached or not; the run is complete when progress reaches this
     * total.
     */
    private int totalCount = 0;
    public int progress = 0;

    public interface DownloadListener
    {
        public void didFailDownload ();

        public void didFinishSingleDownload ();

        public void didFinishAllDownloads ();
    }

    public Downloader (DocumentMetadata metadata, DownloadListener listener, Context context,
            LorsaviaService service)
    {
        this.metadata = metadata;
        this.listener = listener;
        this.context = context;
        this.service = service;
    }

    public int downloadIssue (List<String> articles, List<PageMetadata> pages,
            PageAdapter adapter)
    {
        addPageImages(pages);
        addArticles(articles);
        addLinks(pages, adapter);

        // Items already on disk count as done. Take 3 pages with all images and thumbnails cached,
        // 2 articles of which 1 is cached, and no page links cached: totalCount is 6 + 2 + 3 = 11,
        // 4 operations are queued and progress starts at 7.
        progress = totalCount - operations.size();

        // Returns how many operations will run; with zero, startDownload sends nothing and the
        // listener gets no callback at all.
        return operations.size();
    }

    public void startDownload ()
    {
        runNextOperation();
    }

    public int downloadArticles (List<String> articles)
    {
        addArticles(articles);

        progress = totalCount - operations.size();

        return operations.size();
    }

    public void cancelDownload ()
    {
        cancelled = true;
    }

    /**
     * pages must be non-null here, unlike the article list; each page adds two to totalCount, one
     * for its image and one for its thumbnail.
     */
    protected void addPageImages (List<PageMetadata> pages)
    {
        for (PageMetadata page : pages)
        {
            // page images
            String image = page.getImage();
            String imageFileName = ImageServiceOperation.getCacheFileName(image);
            File file = new File(imageFileName);
            if (!file.exists())
            {
                ImageServiceOperation op = ImageServiceOperation.createImageOperation(null,
                        service, image, this);
                op.setReturnData(false);
                op.setUpdateInBackground(true);
                operations.add(op);
            }
            totalCount++;

            // thumbnails
            String tnImage = page.getTnImage();
            if (useLowResThumbs)
            {
                tnImage = StringUtils.replace(tnImage, "/mobile_tn2/", "/mobile_tn/", 1);
            }
            String tnFileName = ImageServiceOperation.getCacheFileName(tnImage);
            File tnFile = new File(tnFileName);
            if (!tnFile.exists())
            {
                ImageServiceOperation op = ImageServiceOperation.createImageOperation(null,
                        service, tnImage, this);
                op.setReturnData(false);
                op.setUpdateInBackground(true);
                operations.add(op);
            }
            totalCount++;
        }
    }

    protected void addArticles (List<String> articles)
    {
        if (articles == null)
        {
            return;
        }

        totalCount += articles.size();
        for (String key : articles)
        {
            // The operation is built even for cached articles, because its URL and parameter
            // string are what name the cache file checked below.
            WSArticleOperation articleOp = WSArticleOperation.createArticleContentOperation(context,
                    service, this, metadata, key, false);
            String fileName = ServiceOperationImpl.getCacheFileName(articleOp.getUrl(),
                    articleOp.getParamString());
            File file = new File(fileName);
            if (!file.exists())
            {
                articleOp.setUpdateInBackground(true);
                operations.add(articleOp);
            }
        }
    }

    protected void addLinks (List<PageMetadata> pages, PageAdapter adapter)
    {
        // simply make sure the endpoint is called.
        // the response will be cached as a side-effect
        totalCount += pages.size();
        // Each page counts once in totalCount whether or not its links response is already cached.
        for (PageMetadata page : pages)
        {
            WSPageLinksOperation pageLinksOp = WSPageLinksOperation.createPageLinksOperation(
                    context, service, this, metadata, page.getPageNumber(), adapter);
            String url = pageLinksOp.getUrl();
            String fileName = ServiceOperationImpl.getCacheFileName(url,
                    pageLinksOp.getParamString());
            File file = new File(fileName);
            if (!file.exists())
            {
                pageLinksOp.setUpdateInBackground(true);
                operations.add(pageLinksOp);
            }
        }
    }

    /**
     * Run operation at the top of the queue and will remove that object from the queue if it exists
     */
    private void runNextOperation ()
    {
        // Does nothing once cancelled or when the queue is empty. The removed operation goes to
        // the service with this object as delegate, and its callback leads back here for the next
        // one.
        if (!cancelled && !operations.isEmpty())
        {
            service.addOperationToQueue(operations.remove(0), this);
        }
    }

    public int getProgress ()
    {
        return progress;
    }

    public int getMaxProgress ()
    {
        return totalCount;
    }

    // #
    // # ServiceDelegate
    // #
    @Override
    public void serviceConnected ()
    {
    }

    @Override
    public void serviceDisconnected ()
    {
    }

    @Override
    public void didFinishServiceOperation (WSBase result, int providerId)
    {
        // Every result advances progress whichever operation finished, so what is compared with
        // totalCount is the number of callbacks, not of distinct items.
        ++progress;

        listener.didFinishSingleDownload();

        // The run ends when the last queued item reports: the queue is cleared and
        // didFinishAllDownloads fires instead of a further send.
        if (progress >= totalCount)
        {
            operations.clear();
            listener.didFinishAllDownloads();
        }
        else
        {
            runNextOperation();
        }
    }

    @Override
    public void didFailServiceOperation (WSBase result, int providerId)
    {
        // A failure advances progress like a success, so a failed last operation also completes
        // the download.
        ++progress;

        listener.didFailDownload();

        if (progress >= totalCount)
        {
            operations.clear();
            listener.didFinishAllDownloads();
        }
        else
        {
            // grab next one
            runNextOperation();
        }
    }

    // #
    // # ImageServiceDelegate
    // #

    @Override
    public void didFinishLoadingImage (String url, WSImageView imageView)
    {
        // Image results carry no WSBase or provider id, so they enter the same progress path with
        // null and 0.
        didFinishServiceOperation(null, 0);
    }

    @Override
    public void didFailLoadingImage (String url, WSImageView imageView)
    {
        didFailServiceOperation(null, 0);
    }

}
