/*
 * Builds and holds the game's M3G scene content in static fields: appearances, one prebuilt World
 * per level, sprite and model pools, platform nodes and the racers' kart groups. The loading
 * methods rely on each other's results. loadAppearances must run before loadLevelWorlds,
 * loadPlatforms, placeSlot and loadCar, which read the appearances array, and initSlots must run
 * before any method that reads slots. loadLevel(int, boolean) reads per-level tile data into
 * MathUtil and Grid arrays and points GameCanvas.world at that level's World, while placeSlot puts
 * each racer on a start cell taken from the tables below. One static Transform is reused as
 * scratch by several methods, and acquireNode hands out pooled nodes by cycling shared indices.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class SceneLoader {
   /**
    * Scratch transform shared by placeSlot, loadCar and loadAppearances; each use resets it with
    * setIdentity or set first, so no value carries over between calls.
    */
   private static Transform transform = new Transform();
   private static Camera camera;
   public static World world;
   private static boolean sameLevelAsLast;
   /**
    * -1 means no level has been selected yet, so the first selecting call to loadLevel never
    * counts as a repeat.
    */
   public static int currentLevel = -1;
   private static Background background;
   public static World[] levelWorlds = new World[5];
   public static Racer[] slots = new Racer[4];
   /**
    * Indices 0 to 3 colour the kart bodies by slot, 4 the wheels, 5 the platforms, and 6 and 7 the
    * meshes with user IDs 20 and 21 in each level world.
    */
   public static Appearance[] appearances = new Appearance[9];
   public static Light light;
   /**
    * One flag per slot; placeSlot clears a slot's flag when it gives that slot's racer a start
    * position.
    */
   public static boolean[] slotFree = new boolean[]{true, true, true, true};
   public static Image2D nullImage;
   private static String tileMapPath = "/tileMap";
   private static String normalsPath = "/normalsArray";
   private static String cenPointArrayPath = "/cenPointArray";
   private static String tileArrayPath = "/tileArray";
   public static Node[] platformNodes = new Node[5];
   public static World sceneWorld;
   public static Walker rocket;
   public static Satellite satellite;
   public static Walker coinSprite;
   public static Walker gemSprite;
   public static Node[] iconNodes = new Node[4];
   public static AnimatedEffect heartSprite;
   public static AnimatedEffect timerSprite;
   public static AnimatedEffect inputModel;
   public static Sprite3D[] flashSprites = new Sprite3D[4];
   /**
    * Round-robin cursors into iconNodes, flashSprites and exNodes, advanced by acquireNode.
    */
   private static int iconIndex = 0;
   private static int spriteIndex = 0;
   public static Node[] exNodes = new Node[2];
   public static AnimatedEffect[] shootModels = new AnimatedEffect[4];
   private static int exIndex = 0;
   public static AnimatedEffect[] puffModels = new AnimatedEffect[5];
   public static Explosion[] explosions = new Explosion[8];
   /**
    * Kart headings in degrees about the y axis, with four start positions per level for five
    * levels, indexed level * 4 + position.
    */
   private static float[] rotationAngles = new float[]{180.0F, 90.0F, 270.0F, 0.0F, 90.0F, 180.0F, 270.0F, 0.0F, 90.0F, 180.0F, 270.0F, 0.0F, 0.0F, 180.0F, 270.0F, 90.0F, 90.0F, 180.0F, 270.0F, 0.0F};
   /**
    * Goal cells, with two entries per start position and eight per level, read at level * 8 +
    * start * 2 and the index after it.
    */
   private static int[] startGoals = new int[]{4, 3, 3, 5, 6, 4, 5, 6, 2, 5, 4, 3, 6, 5, 4, 7, 2, 4, 4, 2, 6, 4, 4, 6, 5, 1, 4, 8, 1, 5, 8, 5, 2, 4, 4, 2, 6, 4, 4, 6};
   /**
    * Start cells in the same layout as startGoals; as placeSlot reads them, the first entry of a
    * pair gives the z cell and the second gives the x cell.
    */
   private static int[] startCells = new int[]{4, 4, 4, 5, 5, 4, 5, 5, 3, 5, 4, 4, 5, 5, 4, 6, 3, 4, 4, 3, 5, 4, 4, 5, 5, 0, 4, 9, 0, 5, 9, 5, 3, 4, 4, 3, 5, 4, 4, 5};

   /**
    * Builds one Racer per slot; if a Racer constructor throws IOException, that slot stays null
    * and the loop goes on with the next.
    */
   public static void initSlots() {
      for(int i = 0; i < slots.length; ++i) {
         try {
            slots[i] = new Racer(i);
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Sets up the World used by loadCar: a Background that leaves colour clearing off, a camera
    * tilted 20 degrees down and raised 0.16 units, and a light in mode 128, which is
    * Light.AMBIENT.
    */
   public static void createWorld() {
      world = new World();
      Background bg;
      (bg = new Background()).setColorClearEnable(false);
      world.setBackground(bg);
      camera = new Camera();
      world.addChild(camera);
      world.setActiveCamera(camera);
      camera.setPerspective(70.0F, 0.75F, 0.1F, 50.0F);
      camera.postRotate(-20.0F, 1.0F, 0.0F, 0.0F);
      camera.setTranslation(0.0F, 0.16F, 0.0F);
      Light ambient;
      (ambient = new Light()).setMode(128);
      world.addChild(ambient);
   }

   /**
    * Loads one World per level from MathUtil.levelPath and fits each with the lights, background
    * and camera that later code finds by user ID. An IOException ends the whole loop, so that
    * level and every later one stay null in levelWorlds.
    */
   public static void loadLevelWorlds() {
      try {
         for(int level = 0; level < levelWorlds.length; ++level) {
            Object3D[] objects = Loader.load(MathUtil.levelPath(level));
            int index;
            // Scans for the first World among the loaded objects; if there is none, the index runs
            // past the array and throws.
            for(index = 0; !(objects[index] instanceof World); ++index) {
            }

            levelWorlds[level] = (World)objects[index];
            // The exported camera, with user ID 1, is swapped for a new camera added below, so the
            // camera setup in loadLevel(int) always applies to an object built here.
            levelWorlds[level].removeChild((Camera)levelWorlds[level].find(1));
            // Ambient light at full intensity, tagged 120 so it can be found with find.
            Light ambient;
            (ambient = new Light()).setMode(128);
            ambient.setIntensity(1.0F);
            levelWorlds[level].addChild(ambient);
            ambient.setUserID(120);
            // Mode 130 is Light.OMNI; it is tagged 147 and starts with rendering disabled, so it
            // adds no light until something enables it. Attenuation 0, 0, 0.1 scales it by 1 /
            // (0.1 d²), so at distance 2 the factor is 2.5.
            Light spot;
            (spot = new Light()).setMode(130);
            spot.setIntensity(3.0F);
            spot.setColor(16755200);
            spot.setAttenuation(0.0F, 0.0F, 0.1F);
            levelWorlds[level].addChild(spot);
            spot.setUserID(147);
            spot.setRenderingEnable(false);
            // Level worlds start with colour clearing on; loadLevel(int) turns it off again for
            // the active level.
            Background bg;
            (bg = new Background()).setColorClearEnable(true);
            levelWorlds[level].setBackground(bg);
            Camera levelCamera;
            levelWorlds[level].addChild(levelCamera = new Camera());
            levelWorlds[level].setActiveCamera(levelCamera);
            ((Mesh)levelWorlds[level].find(20)).setAppearance(0, appearances[6]);
            ((Mesh)levelWorlds[level].find(21)).setAppearance(0, appearances[7]);
         }

      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * With select true, records the level as current and reloads the four per-level data files only
    * when it differs from the previous selection. With select false, it only switches
    * GameCanvas.world.
    */
   public static void loadLevel(int level, boolean select) throws IOException {
      int tileCount;
      if (select) {
         sameLevelAsLast = currentLevel != -1 && currentLevel == level;
         currentLevel = level;
      }

      // Level data files are only re-read when a different level is selected
      if (select && !sameLevelAsLast) {
         tileCount = 0;
         int dataIndex = 0;
         // Maps the level to its tile count and data-file suffix; for example, level 3 gives 13
         // tiles and files ending in 7. Any other level gives 0 tiles and suffix 0.
         switch(level) {
         case 0:
            tileCount = 29;
            dataIndex = 0;
            break;
         case 1:
            tileCount = 15;
            dataIndex = 2;
            break;
         case 2:
            tileCount = 24;
            dataIndex = 4;
            break;
         case 3:
            tileCount = 13;
            dataIndex = 7;
            break;
         case 4:
            tileCount = 25;
            dataIndex = 9;
            break;
         default:
            tileCount = 0;
         }

         // Twelve floats per tile, so level 0 with 29 tiles reads 348 floats.
         MathUtil.normals = new float[tileCount * 4 * 3];
         String path = normalsPath + dataIndex;
         // Data files are class-path resources named by prefix plus suffix, for example
         // /normalsArray4 for level 2.
         DataInputStream in = new DataInputStream(GameCanvas.instance.getClass().getResourceAsStream(path));

         int i;
         for(i = 0; i < MathUtil.normals.length; ++i) {
            MathUtil.normals[i] = in.readFloat();
         }

         in.close();
         path = cenPointArrayPath + dataIndex;
         in = new DataInputStream(GameCanvas.instance.getClass().getResourceAsStream(path));

         // cenPoints, tileData and cellFlags keep their existing lengths, so each file is read
         // only as far as its array reaches, whatever the level.
         for(i = 0; i < MathUtil.cenPoints.length; ++i) {
            MathUtil.cenPoints[i] = in.readFloat();
         }

         in.close();
         path = tileArrayPath + dataIndex;
         in = new DataInputStream(GameCanvas.instance.getClass().getResourceAsStream(path));

         for(i = 0; i < MathUtil.tileData.length; ++i) {
            MathUtil.tileData[i] = in.readByte();
         }

         in.close();
         path = tileMapPath + dataIndex;
         in = new DataInputStream(GameCanvas.instance.getClass().getResourceAsStream(path));

         for(i = 0; i < Grid.cellFlags.length; ++i) {
            Grid.cellFlags[i] = in.readBoolean();
         }

         in.close();
      }

      // Runs on every call, including repeats of the same level and calls with select false.
      GameCanvas.world = levelWorlds[level];
   }

   /**
    * For example, level 2, position 1 reads index 9, which gives 180 degrees.
    */
   public static float rotationAngle(int level, int position) {
      return rotationAngles[level * 4 + position];
   }

   /**
    * Position 0 is placed first, so its slot from SlotTable is marked taken before positions 1 to
    * 3 pick the lowest free slots.
    */
   public static void placeSlots(int level) throws IOException {
      MathUtil.clear(slotFree);

      for(int position = 0; position < 4; ++position) {
         placeSlot(level, position, true);
      }

   }

   public static void placeSlot(int level, int position, boolean fixedPosition) throws IOException {
      int slot = 0;
      // Positions other than 0 take the lowest-numbered free slot; if none is free, slot stays 0.
      if (position != 0) {
         for(int i = 0; i < slotFree.length; ++i) {
            if (slotFree[i]) {
               slot = i;
               slotFree[i] = false;
               break;
            }
         }
      } else {
         // Position 0 takes the slot picked by MenuScreens.slotIndex from the free-play or career
         // table.
         slot = (MathUtil.freePlay ? SlotTable.freePlayVehicles : SlotTable.careerVehicles)[MenuScreens.slotIndex];
         slotFree[slot] = false;
      }

      // The body appearance index equals the slot number, so slot 2 is coloured by appearances[2].
      sceneWorld.addChild(slots[slot].kartGroup);
      ((Mesh)slots[slot].wheelFrontLeft).setAppearance(0, appearances[4]);
      ((Mesh)slots[slot].wheelFrontRight).setAppearance(0, appearances[4]);
      ((Mesh)slots[slot].wheelRearLeft).setAppearance(0, appearances[4]);
      ((Mesh)slots[slot].wheelRearRight).setAppearance(0, appearances[4]);
      ((Mesh)slots[slot].bodyNode).setAppearance(0, appearances[slot]);
      slots[slot].kartGroup.setUserID(103);
      MathUtil.racers.addElement(slots[slot]);
      // racerIndex holds the racer's index in MathUtil.racers, so the first racer placed gets 0 and
      // every later racer gets a nonzero value.
      slots[slot].racerIndex = MathUtil.racers.indexOf(slots[slot]);
      slots[slot].reset();
      slots[slot].kartGroup.setOrientation(0.0F, 0.0F, 1.0F, 0.0F);
      slots[slot].kartGroup.setScale(1.0F, 1.0F, 1.0F);
      // With fixedPosition the racer starts at its own position number; otherwise
      // VectorMath.nextRandom(4) picks the start.
      int start;
      if (fixedPosition) {
         start = position;
      } else {
         start = VectorMath.nextRandom(4);
      }

      // The 0.45 scale goes into the node's general matrix, separate from the unit scale component
      // set above; M3G multiplies the two, so the kart renders at 0.45.
      transform.setIdentity();
      transform.postScale(0.45F, 0.45F, 0.45F);
      slots[slot].kartGroup.setTransform(transform);
      // The heading is stored in heading[1] and also applied as a y rotation on top of the
      // orientation reset above.
      float angle = rotationAngles[level * 4 + start];
      slots[slot].heading[1] = angle;
      slots[slot].kartGroup.postRotate(angle, 0.0F, 1.0F, 0.0F);
      // Example: level 0, start 1 reads startCells[2] = 4 and startCells[3] = 5, so x is the
      // centre of cell 5 and z is the centre of cell 4. The same start gives goalCell 3, 5 and
      // currentCell 4, 5 below.
      float x = VectorMath.cellCenter(startCells[level * 8 + start * 2 + 1]);
      float y = 0.5F;
      float z = VectorMath.cellCenter(startCells[level * 8 + start * 2]);
      slots[slot].kartGroup.setTranslation(x, y, z);
      // Cell data is set only for racers whose racerIndex is nonzero, that is every racer except the
      // first one placed.
      if (slots[slot].racerIndex != 0) {
         slots[slot].goalCell[0] = startGoals[level * 8 + start * 2];
         slots[slot].goalCell[1] = startGoals[level * 8 + start * 2 + 1];
         System.arraycopy(slots[slot].goalCell, 0, slots[slot].lastSafeCell, 0, 2);
         slots[slot].currentCell[0] = startCells[level * 8 + start * 2];
         slots[slot].currentCell[1] = startCells[level * 8 + start * 2 + 1];
      }

   }

   /**
    * Detaches the rocket (user ID 1) and the satellite (user ID 2) from their loaded World,
    * because an M3G node can have only one parent, then wraps each one.
    */
   public static void loadRocketAndSatellite() {
      World loaded;
      Node rocketNode = (Node)(loaded = loadWorld("/rocket.m3g")).find(1);
      loaded.removeChild(rocketNode);
      rocket = new Walker(37, rocketNode);
      Node satelliteNode = (Node)loaded.find(2);
      loaded.removeChild(satelliteNode);
      satellite = new Satellite(35, satelliteNode);
   }

   /**
    * Builds the nine appearances from nine PNG resources, each with its own compositing mode,
    * perspective-corrected polygon mode and material. Every image is loaded before the loop, so a
    * failing image leaves the appearances array untouched.
    */
   public static void loadAppearances() {
      try {
         Image nullPng = Image.createImage("/null.png");
         // Format 99 is Image2D.RGB, so these textures carry no alpha channel.
         nullImage = new Image2D(99, nullPng);
         Image cs = Image.createImage("/cs.png");
         Image ct = Image.createImage("/ct.png");
         Image cj = Image.createImage("/cj.png");
         Image ch = Image.createImage("/ch.png");
         Image cw = Image.createImage("/cw.png");
         Image wt = Image.createImage("/wt.png");
         Image tsc = Image.createImage("/tsc.png");
         Image tzc = Image.createImage("/tzc.png");
         Image ce = Image.createImage("/ce.png");
         Image2D[] textures = new Image2D[]{new Image2D(99, cs), new Image2D(99, ct), new Image2D(99, cj), new Image2D(99, ch), new Image2D(99, cw), new Image2D(99, wt), new Image2D(99, tsc), new Image2D(99, tzc), new Image2D(99, ce)};

         int i;
         for(i = 0; i < appearances.length; ++i) {
            appearances[i] = new Appearance();
            CompositingMode compositing = new CompositingMode();
            PolygonMode polygon;
            (polygon = new PolygonMode()).setPerspectiveCorrectionEnable(true);
            Material material;
            (material = new Material()).setShininess(20.0F);
            // Colour target 1024 is Material.AMBIENT, set here to white.
            material.setColor(1024, 16777215);
            appearances[i].setCompositingMode(compositing);
            appearances[i].setPolygonMode(polygon);
            appearances[i].setMaterial(material);
            // Only appearance 7 gets a texture transform: s is scaled 10 times about its middle
            // (10 s - 4.5), with wrapping mode 241 on both axes, so the image repeats along the
            // mesh.
            if (i == 7) {
               Texture2D texture = new Texture2D(textures[i]);
               transform.set(new float[]{10.0F, 0.0F, 0.0F, -4.5F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F});
               texture.setTransform(transform);
               texture.setWrapping(241, 241);
               appearances[i].setTexture(0, texture);
            } else {
               appearances[i].setTexture(0, new Texture2D(textures[i]));
            }
         }

      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * Creates the pooled effect models and sprites: explosion nodes, shot meshes, icons, the input
    * model, and atlas-cropped sprites for explosions, puffs, the heart, the timer, flashes,
    * ShipPlacer trackers, coins and gems. The sprite part reads MenuScreens.images, and any
    * exception there stops the remaining sprites from being built.
    */
   public static void loadSprites() {
      Node node = (Node)loadWorld("/ex.m3g").find(2);

      int i;
      for(i = 0; i < exNodes.length; ++i) {
         // Duplicates have no parent, so they can be attached freely while the template stays in
         // its loaded World.
         exNodes[i] = (Node)node.duplicate();
      }

      Mesh shootMesh;
      Appearance shootAppearance = (shootMesh = (Mesh)loadWorld("/shoot.m3g").find(2)).getAppearance(0);

      Mesh copy;
      // Each duplicate is given the loaded mesh's Appearance, so all four shot models share one
      // appearance object.
      for(i = 0; i < shootModels.length; ++i) {
         (copy = (Mesh)shootMesh.duplicate()).setAppearance(0, shootAppearance);
         shootModels[i] = new AnimatedEffect(copy, 26);
      }

      node = (Node)loadWorld("/ic.m3g").find(1);

      for(i = 0; i < iconNodes.length; ++i) {
         iconNodes[i] = (Node)node.duplicate();
      }

      World inWorld;
      Node inNode = (Node)(inWorld = loadWorld("/in.m3g")).find(1);
      inWorld.removeChild(inNode);
      inputModel = new AnimatedEffect(inNode, 31);

      try {
         Image2D atlas = new Image2D(99, MenuScreens.images[11]);
         Image2D heartImage = new Image2D(99, MenuScreens.images[22]);
         Appearance spriteAppearance = new Appearance();
         // Mode 65 is CompositingMode.ALPHA_ADD; every sprite below shares this one appearance, so
         // a change to it affects them all.
         CompositingMode blending;
         (blending = new CompositingMode()).setBlending(65);
         spriteAppearance.setCompositingMode(blending);

         // Explosion and puff sprites are created uncropped, over the whole atlas image.
         for(i = 0; i < explosions.length; ++i) {
            Sprite3D explosionSprite = new Sprite3D(true, atlas, spriteAppearance);
            explosions[i] = new Explosion(explosionSprite);
         }

         for(i = 0; i < puffModels.length; ++i) {
            Sprite3D puffSprite = new Sprite3D(true, atlas, spriteAppearance);
            puffModels[i] = new AnimatedEffect(puffSprite);
         }

         Sprite3D sprite;
         (sprite = new Sprite3D(true, heartImage, spriteAppearance)).setScale(0.5F, 0.5F, 0.5F);
         heartSprite = new AnimatedEffect(sprite, 29);
         (sprite = new Sprite3D(true, atlas, spriteAppearance)).setScale(0.1F, 0.1F, 0.1F);
         // Crop arguments are x, y, width and height in atlas pixels; this takes the 32 by 32 cell
         // at 32, 224.
         sprite.setCrop(32, 224, 32, 32);
         timerSprite = new AnimatedEffect(sprite, 30);

         for(i = 0; i < flashSprites.length; ++i) {
            flashSprites[i] = new Sprite3D(true, atlas, spriteAppearance);
            flashSprites[i].setScale(0.1F, 0.1F, 0.1F);
            flashSprites[i].setCrop(0, 224, 32, 32);
         }

         (sprite = new Sprite3D(true, atlas, spriteAppearance)).setScale(0.07F, 0.07F, 0.07F);
         sprite.setCrop(128, 128, 32, 32);
         // Each GridTracker's number is its ShipPlacer.sprites index plus 5, for example 6 at
         // index 1 and 17 at index 12.
         ShipPlacer.sprites[1] = new GridTracker(sprite, 6);
         (sprite = new Sprite3D(true, atlas, spriteAppearance)).setScale(0.07F, 0.07F, 0.07F);
         sprite.setCrop(96, 128, 32, 32);
         ShipPlacer.sprites[0] = new GridTracker(sprite, 5);
         (sprite = new Sprite3D(true, atlas, spriteAppearance)).setScale(0.07F, 0.07F, 0.07F);
         sprite.setCrop(160, 128, 32, 32);
         ShipPlacer.sprites[2] = new GridTracker(sprite, 7);
         (sprite = new Sprite3D(true, atlas, spriteAppearance)).setScale(0.07F, 0.07F, 0.07F);
         sprite.setCrop(224, 160, 32, 32);
         ShipPlacer.sprites[4] = new GridTracker(sprite, 9);
         (sprite = new Sprite3D(true, atlas, spriteAppearance)).setScale(0.07F, 0.07F, 0.07F);
         sprite.setCrop(192, 128, 32, 32);
         ShipPlacer.sprites[3] = new GridTracker(sprite, 8);
         (sprite = new Sprite3D(true, atlas, spriteAppearance)).setScale(0.07F, 0.07F, 0.07F);
         sprite.setCrop(128, 192, 32, 32);
         ShipPlacer.sprites[6] = new GridTracker(sprite, 11);
         (sprite = new Sprite3D(true, atlas, spriteAppearance)).setScale(0.07F, 0.07F, 0.07F);
         sprite.setCrop(160, 192, 32, 32);
         ShipPlacer.sprites[7] = new GridTracker(sprite, 12);
         (sprite = new Sprite3D(true, atlas, spriteAppearance)).setScale(0.07F, 0.07F, 0.07F);
         sprite.setCrop(96, 192, 32, 32);
         ShipPlacer.sprites[8] = new GridTracker(sprite, 13);
         (sprite = new Sprite3D(true, atlas, spriteAppearance)).setScale(0.07F, 0.07F, 0.07F);
         sprite.setCrop(32, 192, 32, 32);
         ShipPlacer.sprites[9] = new GridTracker(sprite, 14);
         (sprite = new Sprite3D(true, atlas, spriteAppearance)).setScale(0.07F, 0.07F, 0.07F);
         sprite.setCrop(224, 192, 32, 32);
         ShipPlacer.sprites[10] = new GridTracker(sprite, 15);
         (sprite = new Sprite3D(true, atlas, spriteAppearance)).setScale(0.07F, 0.07F, 0.07F);
         sprite.setCrop(192, 192, 32, 32);
         ShipPlacer.sprites[11] = new GridTracker(sprite, 16);
         (sprite = new Sprite3D(true, atlas, spriteAppearance)).setScale(0.07F, 0.07F, 0.07F);
         sprite.setCrop(0, 192, 32, 32);
         ShipPlacer.sprites[12] = new GridTracker(sprite, 17);
         (sprite = new Sprite3D(true, atlas, spriteAppearance)).setScale(0.02F, 0.02F, 0.02F);
         // Coins use a 16 by 16 cell and gems an 8 by 8 cell, both scaled to 0.02.
         sprite.setCrop(64, 240, 16, 16);
         coinSprite = new Walker(33, sprite);
         (sprite = new Sprite3D(true, atlas, spriteAppearance)).setScale(0.02F, 0.02F, 0.02F);
         sprite.setCrop(80, 224, 8, 8);
         gemSprite = new Walker(36, sprite);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Detaches five platform meshes from /wp.m3g by user ID into platformNodes, and fills three
    * rows of six scaled copies in PlatformNodes.nodes, all using appearances[5].
    */
   public static void loadPlatforms() {
      World loaded = loadWorld("/wp.m3g");
      platformNodes[2] = (Node)loaded.find(3);
      loaded.removeChild(platformNodes[2]);
      ((Mesh)platformNodes[2]).setAppearance(0, appearances[5]);
      platformNodes[1] = (Node)loaded.find(5);
      loaded.removeChild(platformNodes[1]);
      ((Mesh)platformNodes[1]).setAppearance(0, appearances[5]);
      platformNodes[0] = (Node)loaded.find(1);
      loaded.removeChild(platformNodes[0]);
      ((Mesh)platformNodes[0]).setAppearance(0, appearances[5]);
      platformNodes[3] = (Node)loaded.find(7);
      loaded.removeChild(platformNodes[3]);
      ((Mesh)platformNodes[3]).setAppearance(0, appearances[5]);
      platformNodes[4] = (Node)loaded.find(9);
      loaded.removeChild(platformNodes[4]);
      ((Mesh)platformNodes[4]).setAppearance(0, appearances[5]);
      // Scaling the template before duplicating gives every copy the 0.7 scale.
      Node template;
      (template = (Node)loaded.find(13)).setScale(0.7F, 0.7F, 0.7F);

      for(int i = 0; i < 6; ++i) {
         PlatformNodes.nodes[0][i] = (Node)template.duplicate();
         ((Mesh)PlatformNodes.nodes[0][i]).setAppearance(0, appearances[5]);
      }

      (template = (Node)loaded.find(14)).setScale(0.7F, 0.7F, 0.7F);

      for(int i = 0; i < 6; ++i) {
         PlatformNodes.nodes[1][i] = (Node)template.duplicate();
         ((Mesh)PlatformNodes.nodes[1][i]).setAppearance(0, appearances[5]);
      }

      (template = (Node)loaded.find(15)).setScale(0.7F, 0.7F, 0.7F);

      for(int i = 0; i < 6; ++i) {
         PlatformNodes.nodes[2][i] = (Node)template.duplicate();
         ((Mesh)PlatformNodes.nodes[2][i]).setAppearance(0, appearances[5]);
      }

   }

   // Hands out pooled nodes round-robin, detaching each from its previous parent first.
   public static Node acquireNode(int type) {
      Node node;
      Sprite3D sprite;
      Group parent;
      switch(type) {
      case 23:
         // Each pool wraps around, so the third request for an ex node returns and detaches the
         // first one again, even if its caller is still showing it.
         if ((node = exNodes[exIndex]).getParent() != null) {
            sceneWorld.removeChild(node);
         }

         ++exIndex;
         exIndex %= 2;
         return node;
      case 28:
         // Icons and flash sprites are removed from whatever Group holds them, while ex nodes are
         // always removed from sceneWorld.
         if ((parent = (Group)(node = iconNodes[iconIndex]).getParent()) != null) {
            parent.removeChild(node);
         }

         ++iconIndex;
         iconIndex %= 4;
         return node;
      case 40:
         if ((parent = (Group)(sprite = flashSprites[spriteIndex]).getParent()) != null) {
            parent.removeChild(sprite);
         }

         ++spriteIndex;
         spriteIndex %= 4;
         return sprite;
      default:
         // Any other type returns null and moves no cursor.
         return null;
      }
   }

   // Returns the first World among the objects loaded from the given resource.
   private static World loadWorld(String path) {
      // Stays null if loading throws IOException.
      World loaded = null;
      try {
         Object3D[] objects = Loader.load(path);
         int index;
         for(index = 0; !(objects[index] instanceof World); ++index) {
         }

         loaded = (World)objects[index];
      } catch (IOException e) {
         e.printStackTrace();
      }

      return loaded;
   }

   /**
    * Activates a prebuilt level world without rereading its data files, turns off its colour
    * clearing and sets its camera to a fixed overhead view.
    */
   public static void loadLevel(int level) {
      try {
         loadLevel(level, false);
         background = GameCanvas.world.getBackground();
         background.setColorClearEnable(false);
         GameCanvas.camera = GameCanvas.world.getActiveCamera();
         // The orientation is reset before the tilt so repeated calls don't add up; the camera
         // always ends 60 degrees down at 0, 8, 7.
         GameCanvas.camera.setOrientation(0.0F, 1.0F, 0.0F, 0.0F);
         GameCanvas.camera.setPerspective(60.0F, 0.75F, 0.1F, 50.0F);
         GameCanvas.camera.postRotate(-60.0F, 1.0F, 0.0F, 0.0F);
         GameCanvas.camera.setTranslation(0.0F, 8.0F, 7.0F);
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * Shows one racer's kart in the World built by createWorld, so createWorld and initSlots must
    * have run first.
    */
   public static void loadCar(int slot) {
      world.addChild(slots[slot].kartGroup);
      slots[slot].kartGroup.setUserID(103);
      transform.setIdentity();
      transform.postScale(0.45F, 0.45F, 0.45F);
      slots[slot].kartGroup.setTransform(transform);
      ((Mesh)slots[slot].wheelFrontLeft).setAppearance(0, appearances[4]);
      ((Mesh)slots[slot].wheelFrontRight).setAppearance(0, appearances[4]);
      ((Mesh)slots[slot].wheelRearLeft).setAppearance(0, appearances[4]);
      ((Mesh)slots[slot].wheelRearRight).setAppearance(0, appearances[4]);
      ((Mesh)slots[slot].bodyNode).setAppearance(0, appearances[slot]);
      slots[slot].kartGroup.setTranslation(-0.08F, 0.0F, -0.5F);
      // This scale component of 2 multiplies with the 0.45 matrix scale, so the kart renders at
      // 0.9.
      slots[slot].kartGroup.setScale(2.0F, 2.0F, 2.0F);
      slots[slot].kartGroup.setOrientation(-20.0F, 0.0F, 1.0F, 0.0F);
      slots[slot].kartGroup.setRenderingEnable(true);
      // Switches GameCanvas.world from any level world to this one.
      GameCanvas.world = world;
   }
}
