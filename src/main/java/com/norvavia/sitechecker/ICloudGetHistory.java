package com.norvavia.sitechecker;

import com.norvavia.sitechecker.core.CloudHistoryResponse;

/**
 * Receives the parsed reply of a cloud history request.
 */
public interface ICloudGetHistory {
	void SetCloudResult(CloudHistoryResponse result);
}
