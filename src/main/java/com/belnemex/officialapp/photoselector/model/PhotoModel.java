package com.belnemex.officialapp.photoselector.model;

import java.io.Serializable;

/**
 * A picked photo: its local path and the state of its upload. Photos are equal when their paths
 * are.
 */
public class PhotoModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private String originalPath;
    private UploadImageState uploadState = UploadImageState.Wait;

    public String getOriginalPath() {
        return originalPath;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    public UploadImageState getUploadState() {
        return uploadState;
    }

    public void setUploadState(UploadImageState uploadState) {
        this.uploadState = uploadState;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PhotoModel)) {
            return false;
        }
        String path = ((PhotoModel) o).originalPath;
        return originalPath == null ? path == null : originalPath.equals(path);
    }

    @Override
    public int hashCode() {
        return originalPath == null ? 0 : originalPath.hashCode();
    }

    public enum UploadImageState {
        Wait, Upload, Success, Failed
    }
}
