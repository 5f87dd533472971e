/*
 * Forwards the source dialog's choices to the PhotoPicker given at construction: Camera calls
 * launchCamera and Gallery calls openGallery.
 */
package app.photo;

class SourceCallback implements SourceDialog.Listener {

    final PhotoPicker photoPicker;

    SourceCallback(PhotoPicker photoPicker) {
        this.photoPicker = photoPicker;
    }

    @Override
    public void onCamera() { photoPicker.launchCamera(); }

    @Override
    public void onGallery() { photoPicker.openGallery(); }
}
