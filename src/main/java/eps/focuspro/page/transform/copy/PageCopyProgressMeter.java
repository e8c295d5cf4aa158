/*
 * Turns Confluence copy progress updates into completion of a future. Once the meter reports
 * success, the status string is read as JSON and its destinationUrl completes the future.
 */
package eps.focuspro.page.transform.copy;

import com.atlassian.core.util.ProgressMeter;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import org.codehaus.jackson.map.ObjectMapper;

public class PageCopyProgressMeter extends ProgressMeter {
	private final CompletableFuture<String> onFinish;

	public PageCopyProgressMeter(CompletableFuture<String> onFinish) {
		this.onFinish = onFinish;
	}

	@Override
	public synchronized void setStatus(String status) {
		super.setStatus(status);
		// Earlier status updates are stored but not parsed.
		if (isCompletedSuccessfully()) {
			try {
				PageCopyStatus pageCopyStatus = new ObjectMapper().readValue(status, PageCopyStatus.class);
				// A successful status without a URL leaves the future open for a later update.
				if (pageCopyStatus.destinationUrl != null) {
					onFinish.complete(pageCopyStatus.destinationUrl);
				}
			} catch (IOException e) {
				// A status that is not valid JSON fails the future.
				onFinish.completeExceptionally(e);
			}
		}
	}
}
