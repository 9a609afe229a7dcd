package unnamed;

/**
 * Both arrays share the same resource id as index. A size of 0 marks a resource that is not read
 * whole, such as every image here.
 */
public interface ResourceTable {
    // resource id -> class path; null where no resource has that id
    public static final String[] resourcePaths = {
        "/sprites", "/img1.png", "/anims", "/img3.png", "/img4.png", "/img5.png", "/palette", "/img7.png",
        "/img8.png", "/img9.png", "/game.dat", "/img11.png", "/img12.png", "/img13.png", "/img14.png", "/img15.png",
        "/img16.png", "/img17.png", "/img18.png", "/snd19.wav", null, "/snd21.wav", null, "/snd23.wav", null, "/snd25.wav"
    };

    // exact byte size of the resources read whole into a buffer (the game data and the sounds)
    public static final int[] resourceSizes = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2158, 0, 0, 0, 0, 0, 0, 0, 0, 1644, 0, 1644, 0, 1644, 0, 1644
    };
}
