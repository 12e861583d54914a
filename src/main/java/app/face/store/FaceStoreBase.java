package app.face.store;

// Entity type of the verify_once_log insert adapter; no instance is ever bound.
public abstract class FaceStoreBase {
}
