/*
 * Runs a tank arena game on Processing, with every game object as an inner class of one applet
 * that shares a physics manager, an audio cache and score data. The applet forwards key events and
 * each draw tick to a StateManager, which holds one State at a time and swaps it on request.
 * GameState runs the rounds: it loads a 52 by 52 brick grid from a level file, spawns the player,
 * a flag and enemy tanks, and moves shells, explosions and score popups in a fixed order every
 * frame. Tanks, shells and the flag refresh their box in PhysicsManager each frame and ask it
 * before moving. PhysicsManager tests those boxes against border walls, the other registered boxes
 * and nearby grid bricks, using layer bitmasks. A shell that hits something erases bricks around
 * its impact point from the same grid array that is drawn.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.core.PVector;
import processing.data.IntList;
import processing.opengl.PGraphicsOpenGL;
import processing.sound.SoundFile;

public class tank_battalion extends PApplet {

	/**
	 * Tags an AABB with its owner kind so Shell.update can cast AABB.parent back to an Enemy or
	 * Player. WALL marks boxes built from grid bricks, which carry a null parent. NONE is the
	 * default for border walls and shells, which then count as hits without any side effect.
	 */
	static enum ColliderParentType {
		NONE,
		PLAYER,
		ENEMY,
		FLAG,
		WALL
	}

	/**
	 * Written by DifficultyState into game_data and read by Enemy.be_smart on every frame; EASY
	 * has no branch of its own there, so it always falls through to a random open direction.
	 */
	static enum Difficulty {
		EASY,
		NORMAL,
		IMPOSSIBLE
	}

	/**
	 * Each value maps to exactly one State subclass in StateManager.build_state.
	 */
	static enum StateType {
		MENU,
		GAME,
		DIFFICULTY_SELECTION,
		CREDITS,
		GAME_OVER
	}

	/**
	 * Picked per enemy in GameState.spawn_enemy; it selects the enemy tint, and RED enemies fire
	 * shells at 16 pixels per frame instead of 6.
	 */
	static enum TankType {
		NORMAL,
		RAINBOW,
		RED,
	}

	/**
	 * Built in setup rather than here, after settings has fixed the window size, because the
	 * states place their buttons and text using width and height.
	 */
	StateManager state_manager;
	/**
	 * These managers are single instances reached by every inner class; game_data outlives the
	 * states, so the high score survives from one game to the next.
	 */
	PhysicsManager physics_manager = new PhysicsManager();
	AudioManager audio_manager = new AudioManager(this);
	GameData game_data = new GameData();

	static final boolean ENABLE_EASTER_EGGS = true;
	static final boolean ENABLE_DEBUG_MODE = false;

	static final String SPRITES_FOLDER = "../assets/sprites/";
	static final String SOUNDS_FOLDER = "../assets/audio/";
	static final String FONTS_FOLDER = "../assets/fonts/";
	static final String LEVEL_FOLDER = "../assets/levels/";
	static final int WINDOW_WIDTH = 1600;
	static final int WINDOW_HEIGHT = 896;
	static final String OPERATING_SYSTEM = System.getProperty("os.name").toLowerCase();

	/**
	 * Layers are separate bits so they can be combined with |; two boxes interact only when their
	 * masks share at least one bit. ALL_LAYERS is 1|2|4|8 = 15.
	 */
	static final byte DEFAULT_LAYER = 1;
	static final byte ENVIRONMENT_LAYER = 2;
	static final byte PLAYER_LAYER = 4;
	static final byte ENEMY_LAYER = 8;
	static final byte ALL_LAYERS = (byte) (DEFAULT_LAYER | ENVIRONMENT_LAYER | PLAYER_LAYER | ENEMY_LAYER);
	/**
	 * With the 896-pixel window, ARENA_SIZE is 896 - 64 = 832, exactly Grid.SIZE 52 times
	 * NODE_SIZE 16; the arena's top-left corner is (232, 32) and its centre is (648, 448).
	 */
	static final int ARENA_BORDER = 32;
	static final int ARENA_X = ARENA_BORDER + 200;
	static final int ARENA_Y = ARENA_BORDER;
	static final int ARENA_SIZE = WINDOW_HEIGHT - ARENA_BORDER * 2;
	static final int ARENA_CENTER_X = ARENA_X + ARENA_SIZE / 2;
	static final int ARENA_CENTER_Y = ARENA_Y + ARENA_SIZE / 2;

	/**
	 * Seconds between enemy spawns, drawn again after each successful spawn; LIVES_PER_ROUND
	 * counts respawns, so a round allows three player tanks in total.
	 */
	static final float MIN_SPAWN_DELAY = 2f;
	static final float MAX_SPAWN_DELAY = 4f;
	static final int LIVES_PER_ROUND = 2;

	/**
	 * Uses P2D on every system whose name does not contain "linux" and the default renderer
	 * otherwise; smooth(0) turns antialiasing off so sprites stay sharp.
	 */
	public void settings() {

		// The OpenGL renderer is only used outside of linux
		if (!tank_battalion.OPERATING_SYSTEM.contains("linux")) {
			size(WINDOW_WIDTH, WINDOW_HEIGHT, P2D);
		}
		else {
			size(WINDOW_WIDTH, WINDOW_HEIGHT);
		}
		smooth(0);
	}

	/**
	 * setup repeats the OS test because casting g to PGraphicsOpenGL is only valid when P2D was
	 * chosen. Movement speeds are in pixels per frame, while timers use seconds from StateManager.
	 */
	public void setup() {

		frameRate(60);
		if (!tank_battalion.OPERATING_SYSTEM.contains("linux")) {
			((PGraphicsOpenGL)g).textureSampling(2);
		}
		state_manager = new StateManager();
	}
	
	/**
	 * Press and release both reach the current state; the flag tells them apart so Player can keep
	 * its direction booleans set between the two events.
	 */
	public void keyPressed() {

		// Relaying input event to the state manager
		state_manager.handle_input(true);
	}

	public void keyReleased() {

		// Relaying input event to the state manager
		state_manager.handle_input(false);
	}

	/**
	 * Each frame is one update followed by one draw of whichever state is current.
	 */
	public void draw() {

		// Relaying update event to the state manager
		state_manager.update_frame();
	}

	/**
	 * Keeps one SoundFile per file name, loaded on first request, so code that asks for a sound on
	 * every frame reuses the same object.
	 */
	class AudioManager {

		// IMPLEMENTATION ////////////////////////////////////////////////////////////////////////////////////////////////////
		HashMap<String, SoundFile> sounds = new HashMap<String, SoundFile>();
		PApplet applet_ref;

		// PUBLIC METHODS ////////////////////////////////////////////////////////////////////////////////////////////////////
		public AudioManager(PApplet parent) {

			applet_ref = parent;
		}

		/**
		 * The first call loads the file and starts it. Later calls start it only if it is not
		 * already playing, so calling this every frame (as Player does with the driving sound)
		 * keeps one instance running instead of stacking copies.
		 */
		public void play_sound(String file_name) {

			// Caching loaded sounds
			if (!sounds.containsKey(file_name)) {
				SoundFile sound = new SoundFile(applet_ref, SOUNDS_FOLDER + file_name);
				sound.play();
				sounds.put(file_name, sound);
			} 
			// Retreving previosly loaded
			else {
				SoundFile sound = sounds.get(file_name);
				if (!sound.isPlaying()) {
					sound.play();
				}
			}
		}

		/**
		 * A name that was never played has no cache entry, so the call does nothing.
		 */
		public void stop_sound(String file_name) {

			SoundFile sound = sounds.get(file_name);
			if (sound != null) {
				sound.stop();
			}
		}

		/**
		 * Called by StateManager.switch_state so no sound carries over into the next screen.
		 */
		public void stop_all_sounds() {

			for (SoundFile sound : sounds.values()) {
				sound.stop();
			}
		}
	}

	/*****************************************************************************
	  ____        _   _
	 | __ ) _   _| |_| |_ ___  _ __
	 |  _ \| | | | __| __/ _ \| '_ \
	 | |_) | |_| | |_| || (_) | | | |
	 |____/ \__,_|\__|\__\___/|_| |_|
	*****************************************************************************/

	class Button {

		// CONSTS ////////////////////////////////////////////////////////////////////////////////////////////////////////////
		static final int WIDTH = 360;
		/**
		 * Buttons are centred on (x, y): a 360 by 56 box reaches 180 pixels left and right and 28
		 * pixels up and down from that point.
		 */
		static final int HEIGHT = 56;
		static final int DEFAULT_COLOR = 0xFF37C5CC;
		static final int HOVER_COLOR = 0xFF2C9EA3;
		static final int PRESSED_COLOR = 0xFF22797D;
		static final int TEXT_COLOR = 250;
		static final int STROKE_COLOR = 0xFF1F666A;
		static final int STROKE_HOVER_COLOR = 0xFF80F9FF;

		// IMPLEMENTATION ////////////////////////////////////////////////////////////////////////////////////////////////////
		private int x;
		private int y;
		private String text;
		private boolean is_pressed;
		// A press held over from the previous screen does not count until the mouse is released.
		private boolean is_held = mousePressed;
		private int current_color = DEFAULT_COLOR;
		private int stroke_color = STROKE_COLOR;

		// PUBLIC METHODS ////////////////////////////////////////////////////////////////////////////////////////////////////
		Button(int x, int y, String text) {

			this.x = x;
			this.y = y;
			this.text = text;
		}

		/**
		 * Must run once per frame before is_pressed is read. The hit test uses strict
		 * inequalities, so a button at x = 800 reacts only for 620 < mouseX < 980. is_held only
		 * ever goes from true to false, so a click still held from the previous screen is ignored
		 * until it is released. is_pressed stays true on every frame the mouse is down inside,
		 * which the states handle by switching away on the first true.
		 */
		public void update() {

			is_held = is_held && mousePressed;
			if (mouseX > x - WIDTH / 2 && mouseX < (x + (WIDTH / 2)) && mouseY > y - HEIGHT / 2 && mouseY < (y + (HEIGHT / 2)) ) {

				if (mousePressed) {
					current_color = PRESSED_COLOR;
					is_pressed = !is_held;
				} else {
					current_color = HOVER_COLOR;
					is_pressed = false;
				}
				stroke_color = STROKE_HOVER_COLOR;
			} else {
				current_color = DEFAULT_COLOR;
				stroke_color = STROKE_COLOR;
				is_pressed = false;
			}
		}

		/**
		 * Sets rectMode, stroke, textAlign and textSize itself and leaves them changed for
		 * whatever is drawn next; the label sits 4 pixels above the box centre.
		 */
		public void draw() {

			stroke(stroke_color);
			strokeWeight(4);
			fill(current_color);
			rectMode(CENTER);
			rect(x, y, WIDTH, HEIGHT);
			textAlign(CENTER, CENTER);
			textSize(36);
			fill(TEXT_COLOR);
			text(text, x, y - 4);
		}

		public boolean is_pressed() {

			return is_pressed;
		}

	}

	/**
	 * Stores integer edges derived from a centre and a size. Halving uses integer division, so an
	 * odd size loses a pixel: size 55 at centre 100 gives x1 = 73 and x2 = 127, a width of 54.
	 */
	class AABB {

		// IMPLEMENTATION ////////////////////////////////////////////////////////////////////////////////////////////////////
		public int x1;
		public int x2;
		public int y1;
		public int y2;
		public int layer_mask;
		/**
		 * Owner object, cast by Shell.update according to parent_type; boxes built with the short
		 * constructor leave it null.
		 */
		public Object parent;
		public ColliderParentType parent_type = ColliderParentType.NONE;

		// PUBLIC METHODS ////////////////////////////////////////////////////////////////////////////////////////////////////
		public AABB(int center_x, int center_y,
					int collider_width, int collider_height,
					byte layer_mask) {

			x1 = center_x - collider_width / 2;
			x2 = center_x + collider_width / 2;
			y1 = center_y - collider_height / 2;
			y2 = center_y + collider_height / 2;
			this.layer_mask = layer_mask;
		}

		public AABB(int center_x, int center_y,
					int collider_width, int collider_height,
					byte layer_mask, ColliderParentType parent_type,
					Object parent) {

			this.x1 = center_x - collider_width / 2;
			this.x2 = center_x + collider_width / 2;
			this.y1 = center_y - collider_height / 2;
			this.y2 = center_y + collider_height / 2;
			this.layer_mask = layer_mask;
			this.parent = parent;
			this.parent_type = parent_type;
		}

		/**
		 * Corner order is top-left, bottom-left, top-right, bottom-right; the collision loops only
		 * test each corner for containment, so the order does not matter to them.
		 */
		public ArrayList<PVector> get_points() {

			ArrayList<PVector> points = new ArrayList<PVector>();
			points.add(new PVector(x1, y1)); //Top left
			points.add(new PVector(x1, y2)); //Bot left
			points.add(new PVector(x2, y1)); //Top right
			points.add(new PVector(x2, y2)); //Bot right
			return points;
		}

		public void debug() {

			println("DEBUG AABB - X1: "+x1+" X2:"+x2+" Y1:"+y1+" Y2:"+y2);
		}
	}

	/**
	 * Checks boxes against three sources: four fixed border boxes, dynamic boxes keyed by id that
	 * their owners replace each frame, and 16-pixel boxes built on demand from the grid bricks
	 * near the queried point.
	 */
	public class PhysicsManager {

		// CONSTS ////////////////////////////////////////////////////////////////////////////////////////////////////////////
		static final int NODE_COLLISION_LAYERS = 3;

		// IMPLEMENTATION ////////////////////////////////////////////////////////////////////////////////////////////////////
		private HashMap<Integer, AABB> dynamic_colliders = new HashMap<Integer, AABB>();
		/**
		 * Incremented before it is returned, so the first id is 1 and the -1 used by spawn_enemy
		 * as ignore_id never matches a real collider; cleanup does not reset it, so ids stay
		 * unique across rounds.
		 */
		private int collider_id_counter = 0;
		private ArrayList<AABB> static_colliders = new ArrayList<AABB>();
		private Grid grid_ref;
		/**
		 * One list reused by every check_collision call and handed out by get_collided_objects.
		 */
		private ArrayList<AABB> collided_objects = new ArrayList<AABB>();
		public boolean is_debugging = ENABLE_DEBUG_MODE;

		// PUBLIC METHODS ////////////////////////////////////////////////////////////////////////////////////////////////////
		public PhysicsManager() {

			// Initializing level borders as static colliders
			int total_arena_size = ARENA_SIZE + ARENA_BORDER * 2;
			// With total_arena_size 896, the top border is centred at (648, 16) and spans x
			// 200..1096 and y 0..32; the following boxes are the bottom (y 864..896), left (x
			// 200..232) and right (x 1064..1096) borders. All four are on ENVIRONMENT_LAYER, which
			// both shell masks and ALL_LAYERS include.
			static_colliders.add(new AABB(ARENA_X - ARENA_BORDER + total_arena_size / 2, ARENA_Y - ARENA_BORDER / 2,
										total_arena_size, ARENA_BORDER,
										ENVIRONMENT_LAYER
			));
			static_colliders.add(new AABB(ARENA_X - ARENA_BORDER + total_arena_size / 2, ARENA_Y + ARENA_SIZE + ARENA_BORDER / 2,
										total_arena_size, ARENA_BORDER,
										ENVIRONMENT_LAYER
			));
			static_colliders.add(new AABB(ARENA_X - ARENA_BORDER / 2, ARENA_Y - ARENA_BORDER + total_arena_size / 2,
										ARENA_BORDER, total_arena_size,
										ENVIRONMENT_LAYER
			));
			static_colliders.add(new AABB(ARENA_X + ARENA_SIZE + ARENA_BORDER / 2, ARENA_Y - ARENA_BORDER + total_arena_size / 2,
										ARENA_BORDER, total_arena_size,
										ENVIRONMENT_LAYER
			));
		}

		// Updates reference to game grid
		public void update_grid(Grid grid) {

			// Called from the Grid constructor, so the grid built most recently is the one every
			// later collision query and brick removal reads; it must run before any check touches
			// grid_ref.nodes.
			grid_ref = grid;
		}

		// Returns an unique id for each new collider
		public int get_collider_id() {

			collider_id_counter ++;
			return collider_id_counter;
		}

		// Sets a new AABB for a specified collider
		public void update_collider(int id, AABB value) {

			// Owners call this every frame with a fresh AABB, so put replaces the previous box and
			// the map always holds each object's latest position.
			dynamic_colliders.put(id, value);
		}

		// Removes collider from the list of active colliders
		public void remove_collider(int id) {

			// After removal the id no longer blocks anything, which die() uses to make a destroyed
			// tank stop colliding at once.
			dynamic_colliders.remove(id);
		}

		// Removes all colliders from memory
		public void cleanup() {

			// Clears only the dynamic boxes; the border walls in static_colliders remain.
			// GameState.setup_round calls this after building the new player and flag, which is
			// harmless because they register their boxes only in their first update.
			dynamic_colliders.clear();
		}

		// Returns a list of colliders that have been detected in a certain check
		public ArrayList<AABB> get_collided_objects() {

			// The shared list itself, not a copy; its contents describe only the latest
			// check_collision call and are cleared by the next one.
			return collided_objects;
		}

		// Creates colliders from grid nodes nearby a certain point - used for optimized collision checks
		public ArrayList<AABB> get_nearby_node_colliders(int grid_x, int grid_y) {

			// Each non-zero node within three columns and rows of (grid_x, grid_y) becomes a 16 by
			// 16 WALL box centred on the node: node (26, 26) has its corner at (648, 448), so its
			// box is centred at (656, 456).
			ArrayList<AABB> node_colliders = new ArrayList<AABB>();

			// Building colliders from nodes
			for (int x = -NODE_COLLISION_LAYERS; x <= NODE_COLLISION_LAYERS; x ++) {
				for (int y = -NODE_COLLISION_LAYERS; y <= NODE_COLLISION_LAYERS; y ++) {
					int target_x = grid_x + x;
					int target_y = grid_y + y;

					// Checking array bounds on the target node to prevent out of bounds exeptions
					if (target_x >= 0 && target_x < Grid.SIZE && target_y >= 0 && target_y < Grid.SIZE) {
						// nodes is indexed [column][row], matching how Grid fills it from the
						// level file.
						int node_value = grid_ref.nodes[target_x][target_y];

						if (node_value > 0) {
							PVector screenCoords = grid_to_screen_coords(target_x, target_y);
							node_colliders.add(new AABB((int)screenCoords.x+Grid.NODE_SIZE/2, (int)screenCoords.y+Grid.NODE_SIZE/2,
									Grid.NODE_SIZE, Grid.NODE_SIZE,
									ENVIRONMENT_LAYER,
									ColliderParentType.WALL,
									null
							));
						}
					}
				}
			}
			return node_colliders;
		}

		// Removes nodes colliding with the given collider - only nodes in a square area around the given point are considered
		public void remove_colliding_grid_nodes(int screen_x, int screen_y,
												int object_width, int object_height) {

			// Converts the impact point to a grid cell and scans the same 7 by 7 window. A brick
			// is erased when any corner of either box lies inside the other, edges included.
			// Example: a shell moving up that stops at (648, 500) uses a 52 by 16 box spanning x
			// 622..674 and y 492..508.
			PVector gridCoords = screen_to_grid_coords(screen_x, screen_y);
			int center_x = (int)gridCoords.x;
			int center_y = (int)gridCoords.y;

			AABB check_box = new AABB(screen_x, screen_y, object_width, object_height, (byte)0);
			ArrayList<PVector> points = check_box.get_points();

			// Building colliders from nodes
			for (int x = -NODE_COLLISION_LAYERS; x <= NODE_COLLISION_LAYERS; x ++) {
				for (int y = -NODE_COLLISION_LAYERS; y <= NODE_COLLISION_LAYERS; y ++) {
					int target_x = center_x + x;
					int target_y = center_y + y;

					// Checking array bounds on the target node to prevent out of bounds exeptions
					if (target_x >= 0 && target_x < Grid.SIZE && target_y >= 0 && target_y < Grid.SIZE) {
						int node_value = grid_ref.nodes[target_x][target_y];

						if (node_value > 0) {
							PVector screenCoords = grid_to_screen_coords(target_x, target_y);
							AABB node_collider = new AABB((int)screenCoords.x + Grid.NODE_SIZE / 2, (int)screenCoords.y + Grid.NODE_SIZE / 2,
									Grid.NODE_SIZE, Grid.NODE_SIZE,
									(byte)0
							);

							// Checking for every corner of the check collider
							boolean did_collide = false;
							for (PVector point : points) {
								if (point.x >= node_collider.x1 && point.x <= node_collider.x2 &&
									point.y >= node_collider.y1 && point.y <= node_collider.y2) {

									did_collide = true;
									break;
								}
							}

							// Checking for every corner of the node collider
							for (PVector point : node_collider.get_points()) {
								if (point.x >= check_box.x1 && point.x <= check_box.x2 &&
									point.y >= check_box.y1 && point.y <= check_box.y2) {

									did_collide = true;
									break;
								}
							}

							// Removing node if it collides with the given AABB
							if (did_collide) {
								// Setting the node to 0 removes the brick from drawing and from
								// all later collision boxes at once, since both read this array.
								grid_ref.nodes[target_x][target_y] = 0;
							}
						}
					}
				}
			}
		}

		// Returns true if the given box collides with at least one obstacle on a shared layer
		public boolean check_collision(int screen_x, int screen_y,
										int object_width, int object_height,
										int ignore_id, byte layer_mask) {

			// Cleared first so the list holds only obstacles found in this call.
			collided_objects.clear();
			PVector gridCoords = screen_to_grid_coords(screen_x, screen_y);
			int center_x = (int)gridCoords.x;
			int center_y = (int)gridCoords.y;

			ArrayList<AABB> dynamic_obstacles = new ArrayList<AABB>();
			for (Map.Entry me : dynamic_colliders.entrySet()) {

				// ignore_id keeps a mover from colliding with the box it registered on the
				// previous frame; the Integer key is unboxed for the comparison, so values are
				// compared.
				Integer id = (Integer)me.getKey();
				AABB collider = (AABB)me.getValue();
				if (id != ignore_id) {
					dynamic_obstacles.add(collider);
				}
			}

			AABB check_box = new AABB(screen_x, screen_y, object_width, object_height, layer_mask);
			boolean did_collide = false;
			// Candidates are the nearby bricks, then the borders, then every other dynamic box, so
			// far bricks are never tested.
			ArrayList<AABB> obstacles = get_nearby_node_colliders(center_x, center_y);
			obstacles.addAll(static_colliders);
			obstacles.addAll(dynamic_obstacles);

			ArrayList<PVector> points = check_box.get_points();
			for (AABB obstacle : obstacles) {
				// Check if the obstacle has a layer that is used in the check
				if ((obstacle.layer_mask & check_box.layer_mask) == 0) continue;
				// Checking for every corner of the check collider
				for (PVector point : points) {
					// Both corner loops are needed: a 10-pixel shell inside a larger box is caught
					// by its own corners here, while a 16-pixel brick fully inside a 52-pixel tank
					// box is caught only by the brick's corners below. Before either loop the
					// masks are compared: a player shell (1|8|2 = 11) against the player's box (4)
					// gives 11 & 4 = 0, so the player's own shells pass through it.
					if (point.x >= obstacle.x1 && point.x <= obstacle.x2 &&
						point.y >= obstacle.y1 && point.y <= obstacle.y2) {

						did_collide = true;
						collided_objects.add(obstacle);
						break;
					}
				}

				// Checking for every corner of the obstacle
				for (PVector point : obstacle.get_points()) {
					if (point.x >= check_box.x1 && point.x <= check_box.x2 &&
						point.y >= check_box.y1 && point.y <= check_box.y2) {

						did_collide = true;
						collided_objects.add(obstacle);
						break;
					}
				}
			}

			return did_collide;
		}

		// Draws rectangles around physics objects - used for debugging
		public void draw_debug() {

			//If not debugging - terminate method
			if (!is_debugging) return;

			// Add all colliders to a single list
			ArrayList<AABB> colliders =  new ArrayList<AABB>();
			// Gathers the borders, every dynamic box and a box for every brick on the whole grid,
			// not just nearby ones, and outlines them in translucent blue; nothing is drawn unless
			// is_debugging is set.
			colliders.addAll(static_colliders);
			for (Map.Entry me : dynamic_colliders.entrySet()) {
				colliders.add((AABB)me.getValue());
			}
			for (int x = 0; x < Grid.SIZE; x ++) {
				for (int y = 0; y < Grid.SIZE; y ++) {
					if (grid_ref.nodes[x][y] > 0) {
						PVector screenCoords = grid_to_screen_coords(x, y);
						colliders.add(new AABB((int)screenCoords.x+Grid.NODE_SIZE/2, (int)screenCoords.y+Grid.NODE_SIZE/2,
								Grid.NODE_SIZE, Grid.NODE_SIZE,
								ENVIRONMENT_LAYER
						));
					}
				}
			}

			// Drawing collider squares
			rectMode(CORNER);
			fill(0, 20, 200, 150);
			stroke(240);
			strokeWeight(1);
			for (AABB collider : colliders) {
				rect(collider.x1, collider.y1, collider.x2 - collider.x1, collider.y2 - collider.y1);
			}
		}
	}

	class CreditsState extends State {

		// IMPLEMENTATION ////////////////////////////////////////////////////////////////////////////////////////////////////
		final String[] contributors = {"Alex Example",
										"Sam Sample",
										"Jamie Doe",
										"Robin Roe",
										"Casey Tester",
										"Taylor Demo"
		};
		PFont menu_font;
		Button back_button;

		// PUBLIC METHODS ////////////////////////////////////////////////////////////////////////////////////////////////////
		CreditsState() { }

		public void on_start() {

			// Font and button are created in on_start, which StateManager calls right after
			// construction; the button is built here so it reads mousePressed at the moment the
			// screen opens.
			menu_font = createFont(FONTS_FOLDER + "RetroGaming.ttf", 128);
			
			back_button = new Button(width / 2, height - 100, "BACK");
		}

		public void on_update(float delta_time) {

			// Pressing BACK replaces this state with a fresh MenuState.
			back_button.update();
			if(back_button.is_pressed()) {
				state_manager.switch_state(StateType.MENU);
			}
		}

		public void on_draw() {

			background(0xFF060606);
			textFont(menu_font);
			textSize(64);
			fill(250);
			textAlign(CENTER, CENTER);
			text("CREDITS", width / 2, height / 2 - 240);
			textSize(28);
			text("Made by ACME CREW 2020 Team @ACME:", width / 2, height / 2 - 120);

			// Displaying the names of the contributors in a for loop
			int counter = 0;
			// Names are stacked 30 pixels apart, starting 60 pixels above the vertical centre.
			textSize(24);
			for (String name : contributors) {
				text(name, width / 2, height / 2 - 60 + counter * 30);
				counter ++;
			}

			back_button.draw();
		}
	}

	class DifficultyState extends State {

		// IMPLEMENTATON /////////////////////////////////////////////////////////////////////////////////////////////////////
		PFont menu_font;
		Button easy_button;
		Button normal_button;
		Button impossible_button;

		// PUBLIC METHODS ////////////////////////////////////////////////////////////////////////////////////////////////////
		DifficultyState() { }

		public void on_start() {

			menu_font = createFont(FONTS_FOLDER + "RetroGaming.ttf", 128);
			
			// Buttons sit 96 pixels apart (56 high plus a 40-pixel gap): in an 896-pixel window
			// their centres are at y 588, 684 and 780.
			easy_button = new Button(width / 2, height / 2 + 140, "EASY");
			normal_button = new Button(width / 2, height / 2 + 140 + 56 + 40, "NORMAL");
			impossible_button = new Button(width / 2, height / 2 + 140 + 112 + 80, "IMPOSSIBLE");
		}

		public void on_update(float delta_time) {

			easy_button.update();
			normal_button.update();
			impossible_button.update();
			// Each button stores its difficulty in game_data before the switch, so the GameState
			// built by switch_state and its enemies see the new value.
			if (easy_button.is_pressed()) {
				game_data.difficulty = Difficulty.EASY;
				state_manager.switch_state(StateType.GAME);
			}
			if (normal_button.is_pressed()) {
				game_data.difficulty = Difficulty.NORMAL;
				state_manager.switch_state(StateType.GAME);
			}
			if (impossible_button.is_pressed()) {
				game_data.difficulty = Difficulty.IMPOSSIBLE;
				state_manager.switch_state(StateType.GAME);
			}
		}

		public void on_draw() {

			background(0xFF060606);
			textFont(menu_font);
			textSize(74);
			fill(250);
			textAlign(CENTER, CENTER);
			text("CHOOSE DIFFICULTY", width / 2, height / 2 - 240);
			easy_button.draw();
			normal_button.draw();
			impossible_button.draw();
		}
	}

	/**
	 * An enemy tank. Each frame it picks a target direction, turns to it only after a random
	 * delay, fires on its own timer, moves if the way is clear, and registers its box on
	 * ENEMY_LAYER with itself as parent so shells can destroy it.
	 */
	class Enemy {

		// CONSTS ////////////////////////////////////////////////////////////////////////////////////////////////////////////
		static final int SIZE = 52;
		/**
		 * Seconds between turns, 0.2 to 0.8.
		 */
		static final float MIN_ROTATE_DELAY = 1f / 5f;
		static final float MAX_ROTATE_DELAY = 4f / 5f;
		static final float MIN_FIRE_DELAY = 2f;
		static final float MAX_FIRE_DELAY = 4f;
		/**
		 * 1|4|2 = 7: enemy shells reach the player, walls, the flag and other shells, but not
		 * enemy boxes, which carry only ENEMY_LAYER (8).
		 */
		static final byte SHELL_LAYER_MASK = (byte) (DEFAULT_LAYER | PLAYER_LAYER | ENVIRONMENT_LAYER);

		// IMPLEMENTATION ////////////////////////////////////////////////////////////////////////////////////////////////////
		public boolean is_dead = false;

		int x;
		int y;
		/**
		 * Pixels per frame.
		 */
		int move_speed = 3;
		int collider_id;
		/**
		 * All timers and delays start at 0, so any positive deltaTime on the first update makes
		 * the enemy adopt a direction and fire at once.
		 */
		float rotate_timer = 0;
		float rotate_delay = 0;
		float fire_timer = 0;
		float fire_delay = 0;
		int target_direction;
		int direction = 1;
		TankType type;
		/**
		 * Stays white for RAINBOW until the first colour step; NORMAL and RED overwrite it in the
		 * constructor.
		 */
		int tint = color(255, 255, 255);
		float tint_cooldown = 0.2f;
		IntList colors = new IntList();
		int tint_index = 0;

		PImage enemy_up;
		PImage enemy_down;
		PImage enemy_left;
		PImage enemy_right;
		PImage actual_image;

		// PUBLIC METHODS ////////////////////////////////////////////////////////////////////////////////////////////////////
		Enemy(int xpos, int ypos, TankType type) {

			x = xpos;
			y = ypos;
			this.type = type;

			if (type == TankType.NORMAL) {
				this.tint = color(64, 232, 240);
			}

			if (type == TankType.RED) {
				this.tint = color(255, 93, 93);
			}

			enemy_up = loadImage(SPRITES_FOLDER + "EnemyUp.png");
			enemy_down = loadImage(SPRITES_FOLDER + "EnemyDown.png");
			enemy_left = loadImage(SPRITES_FOLDER + "EnemyLeft.png");
			enemy_right = loadImage(SPRITES_FOLDER + "EnemyRight.png");
			actual_image = enemy_down;

			// The id is reserved now, but the box is registered only at the end of the first
			// update.
			collider_id = physics_manager.get_collider_id();

			//adding colours to list
			colors.append(color(0, 0, 230));
			colors.append(color(255, 0, 0));
			colors.append(color(255, 235, 0));
			colors.append(color(0, 210, 0));

		}

		/**
		 * be_smart runs every frame, four collision probes included, but its choice takes effect
		 * only when rotate_timer passes rotate_delay, so the tank holds a heading for 0.2 to 0.8
		 * seconds.
		 */
		public void update(ArrayList<Shell> shells, float deltaTime, PVector player_pos, PVector flag_pos) {

			int target_x = x;
			int target_y = y;

			// Updating timers
			rotate_timer += deltaTime;
			fire_timer += deltaTime;
			tint_cooldown -= deltaTime;

			// Finds a new direction to face
			be_smart(player_pos, flag_pos);
			if (rotate_timer > rotate_delay) {
				direction = target_direction;
				rotate_timer = 0;
				rotate_delay = random(MIN_ROTATE_DELAY, MAX_ROTATE_DELAY);
			}

			// Fires projectile
			if (fire_timer > fire_delay) {
				fire_timer = 0;
				fire_delay = random(MIN_FIRE_DELAY, MAX_FIRE_DELAY);

				// This local hides the move_speed field only inside the block, so the tank's own
				// speed stays 3 while RED shells fly at 16 and other shells at 6 pixels per frame.
				int move_speed = type == TankType.RED ? 16 : 6;
				shells.add(new Shell(x, y, direction, move_speed, SHELL_LAYER_MASK));
			}

			// Cycles trough the colours when rainbow is true
			if (tint_cooldown < 0 && type == TankType.RAINBOW) {
				// Modulo 4 wraps over the four colours; the first step lands on index 1, so the
				// first colour shown is red.
				tint_index = (tint_index + 1) % 4;
				tint = colors.get(tint_index);
				tint_cooldown = 0.2f;
			}

			// Sets next position and correct sprite based on target direction
			if (direction == 0) {
				actual_image = enemy_up; // Top
				target_y -= move_speed;
			} else if (direction == 1) {
				actual_image = enemy_down; // Down
				target_y += move_speed;
			} else if (direction == 2) {
				actual_image = enemy_left; // Left
				target_x -= move_speed;
			} else if (direction == 3) {
				actual_image = enemy_right; // Right
				target_x += move_speed;
			}

			// Updating next position if no collisions were detected
			if (!physics_manager.check_collision(target_x, target_y, SIZE, SIZE, collider_id, ALL_LAYERS)) {
				x = target_x;
				y = target_y;
			}

			// Updating collider's position and parent object reference
			physics_manager.update_collider(collider_id, new AABB(x, y, SIZE, SIZE, ENEMY_LAYER, ColliderParentType.ENEMY, this));
		}

		/**
		 * Picks the axis with the larger magnitude and returns the direction along its sign:
		 * vector (30, -10) gives 3 (right). On a tie, such as (20, 20), a random axis is used.
		 */
		public int get_primary_direction(PVector vector) {

			if (abs(vector.x) == abs(vector.y)) {
				int x_or_y = PApplet.parseInt(random(0, 2));
				if (x_or_y == 0) {
					if (vector.x > 0) {
						return 3;
					} else {
						return 2;
					}
				} else {
					if (vector.y > 0) {
						return 1;
					} else {
						return 0;
					}
				}
			} else if (abs(vector.x) > abs(vector.y)) {
				if (vector.x > 0) {
					return 3;
				} else {
					return 2;
				}
			} else if (abs(vector.x) < abs(vector.y)) {
				if (vector.y > 0) {
					return 1;
				} else {
					return 0;
				}
			}
			return -1;
		}

		/**
		 * Returns the direction along the other axis: (30, -10) gives 0 (up), because y is not
		 * positive. On a tie it draws its own random axis, so it may equal the primary direction.
		 */
		public int get_secondary_direction(PVector vector) {

			if (abs(vector.x) == abs(vector.y)) {
				int x_or_y = PApplet.parseInt(random(0, 2));
				if (x_or_y == 0) {
					if (vector.x > 0) {
						return 3;
					} else {
						return 2;
					}
				} else {
					if (vector.y > 0) {
						return 1;
					} else {
						return 0;
					}
				}
			} else if (abs(vector.x) > abs(vector.y)) {
				if (vector.y > 0) {
					return 1;
				} else {
					return 0;
				}
			} else if (abs(vector.x) < abs(vector.y)) {
				if (vector.x > 0) {
					return 3;
				} else {
					return 2;
				}
			}
			return -1;
		}

		public void be_smart(PVector player_pos, PVector flag_pos) {

			PVector pos = new PVector(x, y);
			// PVector.sub changes and returns the vector it is called on, so player_pos and
			// flag_pos are overwritten with the offsets; GameState passes newly built vectors on
			// each call, so nothing else sees the change.
			PVector player_dir = player_pos.sub(pos);
			PVector flag_dir = flag_pos.sub(pos);

			boolean target_player = false;
			boolean target_flag = false;

			// Targets the player only when strictly closer; equal distances go to the flag.
			if (player_dir.mag() < flag_dir.mag()) {
				target_player = true;
			} else {
				target_flag = true;
			}

			// Each probe moves the tank's box by 26 pixels, half its size, to see which
			// neighbouring directions are open right now.
			boolean go_up = !physics_manager.check_collision(x, y - 26, SIZE, SIZE, collider_id, ALL_LAYERS);
			boolean go_down = !physics_manager.check_collision(x, y + 26, SIZE, SIZE, collider_id, ALL_LAYERS);
			boolean go_left = !physics_manager.check_collision(x - 26, y, SIZE, SIZE, collider_id, ALL_LAYERS);
			boolean go_right = !physics_manager.check_collision(x + 26, y, SIZE, SIZE, collider_id, ALL_LAYERS);
			ArrayList<Integer> possibilities = new ArrayList<Integer>();

			if (go_up) {
				possibilities.add(0);
			}

			if (go_down) {
				possibilities.add(1);
			}

			if (go_right) {
				possibilities.add(3);
			}

			if (go_left) {
				possibilities.add(2);
			}

			int primary_dir = -1;
			int secondary_dir = -1;

			if (target_flag) {
				primary_dir = get_primary_direction(flag_dir);
				secondary_dir = get_secondary_direction(flag_dir);
			} else if (target_player) {
				primary_dir = get_primary_direction(player_dir);
				secondary_dir = get_secondary_direction(player_dir);
			}

			// IMPOSSIBLE takes the primary direction if open, then the secondary. NORMAL flips a
			// coin when both are open, otherwise prefers the secondary. If neither is open, or on
			// EASY, the code below picks at random.
			if (game_data.difficulty == Difficulty.IMPOSSIBLE) {
				if (possibilities.contains(primary_dir)) {
					target_direction = primary_dir;
					return;
				} else if (possibilities.contains(secondary_dir)) {
					target_direction = secondary_dir;
					return;
				}
			} else if (game_data.difficulty == Difficulty.NORMAL) {
				if (possibilities.contains(primary_dir) && possibilities.contains(secondary_dir)) {
					int chance = PApplet.parseInt(random(0, 2));
					if (chance == 1) {
						target_direction = primary_dir;
						return;
					}
					target_direction = secondary_dir;
					return;
				} else if (possibilities.contains(secondary_dir)) {
					target_direction = secondary_dir;
					return;
				} else if (possibilities.contains(primary_dir)) {
					target_direction = primary_dir;
					return;
				}
			}

			// A random open direction; if all four probes were blocked, any of the four codes is
			// picked.
			if (possibilities.size() > 0) {
				int random_index = PApplet.parseInt(random(0, possibilities.size()));
				target_direction = possibilities.get(random_index);
			} else {
				target_direction = PApplet.parseInt(random(0, 4));
			}
		}

		/**
		 * The tint is reset after drawing so later images are not coloured.
		 */
		public void draw() {

			imageMode(CENTER);
			tint(tint, 255);
			image(actual_image, x, y, SIZE, SIZE);
			tint(255, 255, 255, 255);
		}

		// Kills and removes entity from the level
		public void die() {

			// Removing the box stops collisions immediately; is_dead lets GameState's enemy pass
			// drop the tank and lower opponents_left on the next frame.
			audio_manager.play_sound("explosion.wav");

			physics_manager.remove_collider(collider_id);
			is_dead = true;
		}
	}

	/*****************************************************************************
	  _____            _                _
	 | ____|_  ___ __ | | ___  ___(_) ___  _ __
	 |  _| \ \/ / '_ \| |/ _ \/ __| |/ _ \| '_ \
	 | |___ >  <| |_) | | (_) \__ \ | (_) | | | |
	 |_____/_/\_\ .__/|_|\___/|___/_|\___/|_| |_|
				|_|
	*****************************************************************************/

	class Explosion {

		// CONSTS ////////////////////////////////////////////////////////////////////////////////////////////////////////////
		float FRAME_TIME = 0.15f;
		/**
		 * SIZE / 16 is integer division, 70 / 16 = 4, so SCALE is 4.0 and each frame is drawn at
		 * four times its own pixel size.
		 */
		int SIZE = 70;
		float SCALE = SIZE / 16;

		// IMPLEMENTATION ////////////////////////////////////////////////////////////////////////////////////////////////////
		int x;
		int y;
		int type;
		int frame_index = 0;
		float time = 0;
		ArrayList<PImage> explosion = new ArrayList<PImage>();
		boolean finished = false;
		boolean add_score;

		// PUBLIC METHODS ////////////////////////////////////////////////////////////////////////////////////////////////////
		Explosion(int x, int y, int type, boolean add_score) {

			this.x = x;
			this.y = y;
			this.add_score = add_score;
			this.type = type;

			// Type 0 (a shell hitting a brick) has three frames; any other type (tank or flag) has
			// four, with explosion_3 shown twice.
			if (type == 0) {
				explosion.add(loadImage(SPRITES_FOLDER + "explosion_0.png"));
				explosion.add(loadImage(SPRITES_FOLDER + "explosion_1.png"));
				explosion.add(loadImage(SPRITES_FOLDER + "explosion_2.png"));
			} else {
				explosion.add(loadImage(SPRITES_FOLDER + "explosion_1.png"));
				explosion.add(loadImage(SPRITES_FOLDER + "explosion_3.png"));
				explosion.add(loadImage(SPRITES_FOLDER + "explosion_4.png"));
				explosion.add(loadImage(SPRITES_FOLDER + "explosion_3.png"));
			}

		}

		//Method that changes the frame of the explosion after time passes
		public void update(float delta_time) {

			// time is reset to 0 rather than reduced, so each frame stays for at least 0.15
			// seconds. Once frame_index reaches the frame count the explosion is finished;
			// GameState removes it during update, before draw, which would otherwise index past
			// the last frame.
			time += delta_time;
			if (time > FRAME_TIME) {
				frame_index++;
				time = 0;
			}
			if (frame_index == explosion.size()) {
				finished = true;
			}
		}

		//Draws the current frame of the explosion at its position
		public void draw() {

			// No imageMode is set here; in GameState.on_draw, Player.draw runs just before the
			// explosions and leaves it at CENTER, so explosions are centred on (x, y).
			float im_width = explosion.get(frame_index).width * SCALE;
			float im_height = explosion.get(frame_index).height * SCALE;
			image(explosion.get(frame_index), x, y, im_width, im_height);
		}
	}

	class Flag {

		// CONSTS ////////////////////////////////////////////////////////////////////////////////////////////////////////////
		static final int SIZE = 55;

		// IMPLEMENTATION ////////////////////////////////////////////////////////////////////////////////////////////////////
		int x;
		int y;
		/**
		 * Raised both by update, on contact, and by GameState when a shell reports hit_flag;
		 * GameState ends the game when a shell hit brings it to exactly 2.
		 */
		int hits;
		int collider_id;
		boolean game_over;
		boolean white_flag = false;
		PImage flag;
		PImage white_flag_sprite;

		// PUBLIC METHODS ////////////////////////////////////////////////////////////////////////////////////////////////////
		Flag(int xpos, int ypos) {

			x = xpos;
			y = ypos;
			flag = loadImage(SPRITES_FOLDER + "Flag.png");
			white_flag_sprite = loadImage(SPRITES_FOLDER + "white_flag.png");
			collider_id = physics_manager.get_collider_id();
		}

		public void update() {

			// Adds one hit for every frame the flag overlaps any box whose mask shares ENEMY_LAYER
			// or PLAYER_LAYER; its own box is excluded through its id.
			if (physics_manager.check_collision(x, y, SIZE, SIZE, collider_id, (byte)(ENEMY_LAYER | PLAYER_LAYER))) {
				hits++;
			}
			// Registered with ALL_LAYERS so every shell and tank mask meets it.
			physics_manager.update_collider(collider_id, new AABB(x, y, SIZE, SIZE, ALL_LAYERS, ColliderParentType.FLAG, this));

		}

		public void draw() {

			imageMode(CENTER);
			// The white sprite is used once GameState sets white_flag after the game ends;
			// otherwise the flag is tinted gold while untouched and red after any hit.
			if (white_flag) {
				tint(255, 255, 255, 255);
				image(white_flag_sprite, x, y, SIZE, SIZE);
			}
			else {
				if (hits == 0) {
					tint(208, 192, 80, 255);
				} else {
					tint(255, 115, 115, 255);
				}
				image(flag, x, y, SIZE, SIZE);
			}
			tint(255, 255, 255, 255);
		}
	}

	class GameData {

		int score;
		int high_score;
		boolean new_best = false;
		Difficulty difficulty = Difficulty.NORMAL;

		public void reset_score() {

			score = 0;
			new_best = false;
		}

		/**
		 * The best score is raised as soon as the running score passes it: with high_score 1200, a
		 * score of 1100 plus 300 becomes 1400, so high_score becomes 1400 and new_best is set.
		 */
		public void add_score(int amount) {

			score += amount;
			if (score > high_score) {
				high_score = score;
				new_best = true;
			}
		}
	}

	class GameState extends State {

		// IMPLEMENTATION ////////////////////////////////////////////////////////////////////////////////////////////////////
		int round = 1;
		int n_lives = LIVES_PER_ROUND;
		int opponents_left = 0;
		PImage background_image;
		PImage tank_image;
		PImage enemy_image;
		PFont game_font;
		Grid grid;
		Player player;
		Flag flag;
		ArrayList<Enemy> enemies = new ArrayList<Enemy>();
		ArrayList<Shell> shells = new ArrayList<Shell>();
		ArrayList<ScorePopup> score_popups = new ArrayList<ScorePopup>();
		ArrayList<Explosion> explosions = new ArrayList<Explosion>();

		/**
		 * The first enemy appears 2 to 4 seconds into the game.
		 */
		float enemy_spawn_timer = random(MIN_SPAWN_DELAY, MAX_SPAWN_DELAY);
		/**
		 * Seconds between the flag's destruction and the switch to GAME_OVER.
		 */
		float game_over_timer = 3f;
		boolean spawn_opponents = true;

		// PUBLIC METHODS ////////////////////////////////////////////////////////////////////////////////////////////////////
		GameState() { }

		/**
		 * The score is reset for each new game, while high_score in game_data is kept.
		 */
		public void on_start() {

			background_image = loadImage(SPRITES_FOLDER + "Background.png");
			tank_image = loadImage(SPRITES_FOLDER + "PlayerUp.png");
			enemy_image = loadImage(SPRITES_FOLDER + "EnemyUp.png");
			game_font = createFont(FONTS_FOLDER + "RetroGaming.ttf", 48);

			game_data.reset_score();
			setup_round();
		}

		public void setup_round() {

			// Round 1 has 10 + 3 = 13 enemies, round 2 has 16. Lives are refilled and a new grid
			// is loaded each round, while the score carries on.
			opponents_left = 10 + round * 3;
			n_lives = LIVES_PER_ROUND;
			grid = new Grid(round);
			spawn_player();
			flag = new Flag(ARENA_CENTER_X, 832);
			enemies.clear();
			shells.clear();
			physics_manager.cleanup();
		}

		public void on_input(boolean is_key_down) {

			// After the flag falls, keys are ignored; player.update is no longer called either.
			if (flag.game_over) {
				return;
			}

			int DELETE_KEY = 127;

			player.input(keyCode, is_key_down);

			if (is_key_down) {

				// Easter Egg - Bruh
				if (ENABLE_EASTER_EGGS && keyCode == 66) {
					audio_manager.play_sound("bruh.mp3");
				}

				// Debug options
				if (physics_manager.is_debugging && keyCode == DELETE_KEY) {
					// Enemies removed here never reach the dead-enemy pass in on_update, so the
					// count and score are updated directly, 10 points per tank.
					while (enemies.size() > 0) {
						enemies.get(0).die();
						enemies.remove(0);
						game_data.add_score(10);
						opponents_left --;
					}
				} else if (keyCode == 75) {
				}

				if (keyCode == 80) {
				}

				if (keyCode == 73) {
				}

				if (keyCode == 89) {
				}

				if (keyCode == 85) {
				}
			}
		}

		/**
		 * Order per frame: explosions (which award score), the game-over check, spawning, round
		 * advance, flag, popups, enemies, shells, then the player. Tanks killed by shells this
		 * frame are removed on the next frame's enemy pass.
		 */
		public void on_update(float delta_time) {

			//Explostion and score logic
			Iterator<Explosion> explosion_it = explosions.iterator();
			while (explosion_it.hasNext()) {

				Explosion explosion = explosion_it.next();
				explosion.update(delta_time);
				if (explosion.finished) {
					if (explosion.add_score) {
						int min_score = 1;
						// floor(random(1, 15)) gives 1 to 14, so a destroyed enemy is worth 200 to
						// 1500 points, shown by a popup at the explosion.
						int score = 100 + 100 *floor(random(min_score, 15));
						score_popups.add(new ScorePopup(explosion.x, explosion.y, score));
						game_data.add_score(score);
					}
					explosion_it.remove();
				}
			}

			//Game over logic
			if (flag.game_over) {

				// Once the flag has fallen, explosions still play out but everything else is
				// frozen by the return below. The white flag appears when no explosions remain,
				// and after 3 seconds the game switches to GAME_OVER.
				game_over_timer -= delta_time;
				if (game_over_timer < 0f) {
					state_manager.switch_state(StateType.GAME_OVER);
				}
				if (explosions.size() == 0) {
					flag.white_flag = true;
				}
				return;
			}

			// Spawns only while more enemies remain than are on the field: with 13 left and 3
			// alive the difference is 10, so spawning continues; with 3 left and 3 alive it stops.
			if (opponents_left - enemies.size() > 0 && spawn_opponents) {
				spawn_enemies(delta_time);
			}

			// The round ends when every enemy has been counted off and none are alive; setup_round
			// then rebuilds the grid, player and flag.
			if (opponents_left <= 0 && enemies.size() == 0) {
				round++;
				setup_round();
			}

			flag.update();

			// Popup Scores
			Iterator<ScorePopup> popup_it = score_popups.iterator();
			while (popup_it.hasNext()) {

				ScorePopup popup = popup_it.next();
				popup.update(delta_time);
				if (popup.is_destroyed) {
					popup_it.remove();
				}
			}

			//Updating enemy tanks
			Iterator<Enemy> iterator = enemies.iterator();
			while (iterator.hasNext()) {

				Enemy enemy = iterator.next();
				// opponents_left drops here, so each destroyed enemy counts once.
				if (enemy.is_dead) {
					opponents_left--;
					iterator.remove();
				} else {
					// New vectors are passed on each call because be_smart overwrites them.
					enemy.update(shells, delta_time, new PVector(player.x, player.y), new PVector(flag.x, flag.y));
				}
			}

			// Managing Shells
			Iterator<Shell> shell_it = shells.iterator();
			while (shell_it.hasNext()) {

				Shell shell = shell_it.next();
				shell.update(enemies);
				if (shell.is_destroyed) {

					// If we hit an enemy from behind - we collect powerup
					if (shell.hit_from_back) {
						player.upgrade();
					}

					// Spawning explosions depending on hit target
					if (shell.hit_tank) {
						// Tank hits use the four-frame explosion; score is awarded when it
						// finishes, except when the player was the one hit.
						explosions.add(new Explosion(shell.x, shell.y, 1, (!shell.hit_player)));
					} else if (shell.hit_level) {
						explosions.add(new Explosion(shell.x, shell.y, 0, false));
					} else if (shell.hit_flag) {

						flag.hits++;
						if (flag.hits == 2) {
							explosions.add(new Explosion(flag.x, flag.y, 1, false));
							flag.game_over = true;
						}
					}

					shell_it.remove();
				}
			}

			// While lives remain, a dead player is replaced by a new Player at the start point,
			// which also drops any upgrade; with none left the game ends.
			if (player.is_dead) {

				if (n_lives > 0) {
					spawn_player();
					n_lives --;
				} else {
					state_manager.switch_state(StateType.GAME_OVER);
				}
			} else {
				player.update(shells, delta_time);
			}
		}

		public void spawn_player() {

			// Start point at the lower left of the arena: the 52-pixel tank spans y 808..860, just
			// above the bottom border at 864.
			player = new Player(262, 834);
		}

		public void spawn_enemies(float delta_time) {

			enemy_spawn_timer -= delta_time;
			if (enemy_spawn_timer < 0f) {
				spawn_enemy();
			}
		}

		public void spawn_enemy() {

			// Minimum square size for enemy spawn check
			int step_size = 6;

			ArrayList<PVector> possibilities = new ArrayList<PVector>();
			// Tries 139 x positions 6 pixels apart along a row 42 pixels below the arena top. The
			// first few fail against the left border: at x = 232 the box starts at 206, inside the
			// wall at 200..232.
			for (int x = ARENA_X; x < ARENA_X + ARENA_SIZE; x += step_size) {
				int test_x = x;
				int test_y = ARENA_Y + 42;

				if (!physics_manager.check_collision(test_x, test_y, Enemy.SIZE, Enemy.SIZE, -1, ALL_LAYERS)) {
					possibilities.add(new PVector(test_x, test_y));
				}
			}

			if (possibilities.size() > 0) {

				int random_index = PApplet.parseInt(random(0, possibilities.size()));

				PVector spawn_pos = possibilities.get(random_index);
				// The timer is reset only when a spot was found, so a failed attempt retries on
				// the next frame.
				enemy_spawn_timer = random(MIN_SPAWN_DELAY, MAX_SPAWN_DELAY);
				// type_chance is 0 to 99: values 0..15 (16%) give RAINBOW, 16..30 (15%) give RED,
				// and the remaining 69% give NORMAL.
				int type_chance = (int)random(0f, 100f);

				boolean is_rainbow = false;
				boolean is_red = false;

				if (type_chance <= 15) {
					is_rainbow = true;
				}
				else if (type_chance <= 30) {
					is_red = true;
				}

				TankType type;
				if (is_rainbow)
					type = TankType.RAINBOW;
				else if (is_red)
					type = TankType.RED;
				else
					type = TankType.NORMAL;

				enemies.add(new Enemy((int)spawn_pos.x, (int)spawn_pos.y, type));
			} else {
				println("ERROR: There is not enough room to spawn a new tank!");
			}
		}

		public void on_draw() {

			// Layers drawn bottom to top: background, bricks, enemies, flag, shells, player,
			// explosions, popups, debug boxes, HUD.
			background(0xFF060606);

			imageMode(CORNER);
			image(background_image, 0, 0, WINDOW_WIDTH,WINDOW_HEIGHT);
			grid.draw();
			for (Enemy enemy : enemies) {
				enemy.draw();
			}
			flag.draw();
			for (Shell shell : shells) {
				shell.draw();
			}
			player.draw();
			for (Explosion explosion : explosions) {
				explosion.draw();
			}
			for (ScorePopup popup : score_popups) {
				popup.draw();
			}

			physics_manager.draw_debug();

			draw_hud();
		}

		public void draw_hud() {

			textFont(game_font);
			textSize(24);
			textAlign(LEFT, CENTER);

			// High-Score
			fill(255, 0, 0);
			// The HUD sits 350 pixels from the right edge, beside the arena, which ends at x 1096.
			text("HIGH-", width - 350, 50);
			text("SCORE", width - 350, 75);
			fill(255);
			text(game_data.high_score, width - 350, 100);

			// Score
			fill(255, 0, 0);
			text("SCORE", width - 350, 150);
			fill(255);
			text(game_data.score, width - 350, 175);

			// Round
			fill(255, 255, 255);
			text("ROUND " + round, width - 300, height - 100);

			// Lives
			for (int i = 0; i < n_lives; i ++) {
				image(tank_image, width - 340 + i * 62, height - 200, Player.SIZE, Player.SIZE);
			}

			// Remaining Enemies
			tint(color(64, 232, 240), 255);
			int x = 0;
			int y = 0;
			// Enemy icons fill rows of four: 13 remaining draws rows of 4, 4, 4 and 1, spaced
			// about 40.7 pixels apart.
			for (int i = 0; i < opponents_left; i ++) {
				if (x == 4) {
					y ++;
					x = 0;
				}
				image(enemy_image, width - 340 - 6 + x * 40.6666666667f, 400 + y * 40.6666666667f, 34.6666666667f, 34.6666666667f);
				x++;
			}
			tint(255, 255, 255, 255);
		}
	}

	/*****************************************************************************
	   ____                          ___
	  / ___| __ _ _ __ ___   ___    / _ \__   _____ _ __
	 | |  _ / _` | '_ ` _ \ / _ \  | | | \ \ / / _ \ '__|
	 | |_| | (_| | | | | | |  __/  | |_| |\ V /  __/ |
	  \____|\__,_|_| |_| |_|\___|___\___/  \_/ \___|_|
						   |_____|
	*****************************************************************************/

	class GameOverState extends State {

		// IMPLEMENTATION ////////////////////////////////////////////////////////////////////////////////////////////////////
		Button play_again_button;
		Button menu_button;
		PFont menu_font;
		// PUBLIC METHODS ////////////////////////////////////////////////////////////////////////////////////////////////////
		GameOverState() { }

		public void on_start() {

			play_again_button = new Button(width / 2, height / 2 + 30, "PLAY AGAIN");
			menu_button = new Button(width / 2, height / 2 + 30 + 56 + 40, "MENU");
			menu_font = createFont(FONTS_FOLDER + "RetroGaming.ttf", 48);
			// The game over sound starts here, after switch_state has already stopped all sounds,
			// so it is not cut off.
			audio_manager.play_sound("game_over.wav");

		}

		public void on_update(float delta_time) {

			play_again_button.update();
			menu_button.update();
			// PLAY AGAIN goes back through difficulty selection, and the new GameState resets the
			// score.
			if(play_again_button.is_pressed()) {
				state_manager.switch_state(StateType.DIFFICULTY_SELECTION);
			}
			if(menu_button.is_pressed()) {
				state_manager.switch_state(StateType.MENU);
			}
		}

		public void on_draw() {

			background(0xFF060606);
			textFont(menu_font);
			textSize(94);

			textAlign(CENTER, CENTER);
			fill(0xFFD34545);
			text("GAME OVER", width/2, height/2 - 240);

			fill(255);
			textSize(40);
			text("SCORE: " + game_data.score, width/2, height/2 - 80);
			textSize(36);
			text("HIGH-SCORE: " + game_data.high_score, width/2, height/2 - 30);

			// New best message
			if (game_data.new_best) {
				textSize(40);
				fill(0xFF60B555);
				text("NEW HIGHSCORE!", width/2, height/2 - 140);
			}

			play_again_button.draw();
			menu_button.draw();
		}
	}

	/*****************************************************************************
	   ____      _     _
	  / ___|_ __(_) __| |
	 | |  _| '__| |/ _` |
	 | |_| | |  | | (_| |
	  \____|_|  |_|\__,_|
	*****************************************************************************/

	class Grid {

		// CONSTS ////////////////////////////////////////////////////////////////////////////////////////////////////////////
		static final int SIZE = 52;
		/**
		 * 52 nodes of 16 pixels give 832 pixels, the full arena width and height.
		 */
		static final int NODE_SIZE = 16;

		// IMPLEMENTATION ////////////////////////////////////////////////////////////////////////////////////////////////////
		// 0 = empty, 1-4 = brick variants
		private int[][] nodes = new int[SIZE][SIZE];
		PImage brick_image;
		PImage brick_1;
		PImage brick_2;
		PImage brick_3;
		PImage brick_4;

		// PUBLIC METHODS ////////////////////////////////////////////////////////////////////////////////////////////////////
		public Grid(int round) {

		 	// The level file must have at least 52 lines, each with at least 52 space-separated
		 	// integers. Line y fills row y, so nodes[x][y] is column x of that line.
		 	String[] lines = loadStrings(LEVEL_FOLDER + get_file(round));

			for (int y = 0; y < SIZE; y++) {

				int[] node_values = PApplet.parseInt(split(lines[y], " "));
				for (int x = 0; x < SIZE; x++) {

					this.nodes[x][y] = node_values[x];
				}
			}

			// Registers this grid with the physics manager before any collision check reads it.
			physics_manager.update_grid(this);

			// Node value 1 draws Brick_3.png, 2 draws Brick_4.png, 3 draws Brick_1.png and 4 draws
			// Brick_2.png, so file values and sprite names do not match.
			brick_1 = loadImage(SPRITES_FOLDER + "Brick_3.png");
			brick_2 = loadImage(SPRITES_FOLDER + "Brick_4.png");
			brick_3 = loadImage(SPRITES_FOLDER + "Brick_1.png");
			brick_4 = loadImage(SPRITES_FOLDER + "Brick_2.png");
		}

		public void draw() {

			noStroke();
			imageMode(CORNER);
			for (int x = 0; x < SIZE; x++) {
				for (int y = 0; y < SIZE; y++) {

					PVector position = grid_to_screen_coords(x, y);

					// Values above 4 are not drawn, yet they still block, since collision only
					// tests node > 0.
					if (nodes[x][y] == 1) {
						image(brick_1, position.x, position.y, NODE_SIZE, NODE_SIZE);
					} else if (nodes[x][y] == 2) {
						image(brick_2, position.x, position.y, NODE_SIZE, NODE_SIZE);
					} else if (nodes[x][y] == 3) {
						image(brick_3, position.x, position.y, NODE_SIZE, NODE_SIZE);
					} else if (nodes[x][y] == 4) {
						image(brick_4, position.x, position.y, NODE_SIZE, NODE_SIZE);
					}
				}
			}
		}
	}

	// Returns the level layout file used for the given round
	private static String get_file(int round) {
		// Rounds 1 to 22 have a layout; after round 22 the order starts again from round 1.
		switch ((round - 1) % 22 + 1) {
			// The round is folded into 1..22: round 23 gives 22 % 22 + 1 = 1 and uses layout-1
			// again. Eight layouts are shared among the 22 slots.
			case 1: case 20:
				return "layout-1.ini";
			case 2: case 17:
				return "layout-2.ini";
			case 3: case 6: case 9: case 15:
				return "layout-3.ini";
			case 4: case 10: case 14:
				return "layout-4.ini";
			case 5: case 12:
				return "layout-5.ini";
			case 7: case 16: case 21:
				return "layout-6.ini";
			case 8: case 11: case 18: case 19:
				return "layout-7.ini";
			case 22:
				return "layout-8.ini";
			default:
				return "null";
		}
	}

	/**
	 * Returns the node's top-left corner: node (26, 26) maps to (648, 448).
	 */
	public static PVector grid_to_screen_coords(int x, int y) {

		return new PVector(ARENA_X + x * Grid.NODE_SIZE, ARENA_BORDER + y * Grid.NODE_SIZE);
	}

	public static PVector screen_to_grid_coords(int x, int y) {

		// Integer division truncates toward zero before the PVector is built: (648, 448) maps to
		// (26, 26), and so does (663, 463).
		return new PVector((x - ARENA_X) / Grid.NODE_SIZE, (y - ARENA_BORDER) / Grid.NODE_SIZE);
	}

	/*****************************************************************************
	  __  __
	 |  \/  | ___ _ __  _   _
	 | |\/| |/ _ \ '_ \| | | |
	 | |  | |  __/ | | | |_| |
	 |_|  |_|\___|_| |_|\__,_|
	*****************************************************************************/

	class MenuState extends State {

		// IMPLEMENTATION ////////////////////////////////////////////////////////////////////////////////////////////////////
		PFont menu_font;
		Button play_button;
		Button credits_button;
		Button quit_button;

		// PUBLIC METHODS ////////////////////////////////////////////////////////////////////////////////////////////////////
		MenuState() { }

		public void on_start() {

			menu_font = createFont(FONTS_FOLDER + "RetroGaming.ttf", 128);
			play_button = new Button(width / 2, height / 2 + 70, "PLAY");
			credits_button = new Button(width / 2, height / 2 + 70 + 56 + 40, "CREDITS");
			quit_button = new Button(width / 2, height / 2 + 70 + 112 + 80, "QUIT");
			// The start music plays here, after the previous state's sounds were stopped.
			audio_manager.play_sound("start_music.wav");
		}

		public void on_update(float delta_time) {

			play_button.update();
			credits_button.update();
			quit_button.update();
			if(play_button.is_pressed()) {
				state_manager.switch_state(StateType.DIFFICULTY_SELECTION);
			}
			if(credits_button.is_pressed()) {
				state_manager.switch_state(StateType.CREDITS);
			}
			if(quit_button.is_pressed()) {
				// QUIT closes the sketch.
				exit();
			}
		}

		public void on_draw() {

			background(0xFF060606);
			textFont(menu_font);
			textSize(94);
			fill(0xFFD34545);
			textAlign(CENTER, CENTER);
			text("TANK BATTALION", width / 2, height / 2 - 240);
			textSize(32);
			fill(0xFFF98383);
			text("2020 RECREATION IN PROCESSING", width / 2, height / 2 - 156);
			fill(250);
			textSize(24);
			textAlign(LEFT, BOTTOM);
			text("ACME CREW 2020", 8, height - 8);
			textAlign(RIGHT, BOTTOM);
			text("github.com/acme/acme_crew_2020", width - 8, height - 8);
			play_button.draw();
			credits_button.draw();
			quit_button.draw();
		}
	}

	/*****************************************************************************
	  ____  _
	 |  _ \| | __ _ _   _  ___ _ __
	 | |_) | |/ _` | | | |/ _ \ '__|
	 |  __/| | (_| | |_| |  __/ |
	 |_|   |_|\__,_|\__, |\___|_|
				   |___/
	*****************************************************************************/

	class Player {

		// CONSTS ////////////////////////////////////////////////////////////////////////////////////////////////////////////
		static final int SIZE = 52;
		/**
		 * 32 matches Processing's keyCode for the space bar, since input switches on keyCode.
		 */
		static final int SPACE = 32;
		static final float FIRE_COOLDOWN = 0.4f;
		static final float UPGRADED_FIRE_COOLDOWN = 0.2f;
		static final int SHELL_SPEED = 8;
		static final int UPGRADED_SHELL_SPEED = 11;
		/**
		 * 1|8|2 = 11: player shells reach enemies, walls, the flag and other shells, but not the
		 * player's own box (4).
		 */
		static final byte SHELL_LAYER_MASK = (byte) (DEFAULT_LAYER | ENEMY_LAYER | ENVIRONMENT_LAYER);
		static final int NORMAL_SPEED = 4;
		static final int UPGRADED_SPEED = 5;

		// IMPLEMENTATION ////////////////////////////////////////////////////////////////////////////////////////////////////
		boolean is_upgraded = false;
		int x;
		int y;
		int move_speed = NORMAL_SPEED;
		int collider_id;
		/**
		 * Starts at 0.4, so the first shot is possible 0.4 seconds after spawning.
		 */
		float cooldown = FIRE_COOLDOWN;
		int direction = 0;
		boolean up;
		boolean down;
		boolean left;
		boolean right;
		boolean fire = false;
		boolean is_dead;
		PImage player_up;
		PImage player_down;
		PImage player_left;
		PImage player_right;
		PImage tank_image;
		PImage ug_player_up;
		PImage ug_player_down;
		PImage ug_player_left;
		PImage ug_player_right;

		// PUBLIC METHODS ////////////////////////////////////////////////////////////////////////////////////////////////////
		Player(int xpos,int ypos) {

			x = xpos;
			y = ypos;
			collider_id = physics_manager.get_collider_id();
			player_up = loadImage(SPRITES_FOLDER + "PlayerUp.png");
			player_down = loadImage(SPRITES_FOLDER + "PlayerDown.png");
			player_left = loadImage(SPRITES_FOLDER + "PlayerLeft.png");
			player_right = loadImage(SPRITES_FOLDER + "PlayerRight.png");
			ug_player_up = loadImage(SPRITES_FOLDER + "UpgradedPlayerUp.png");
			ug_player_down =loadImage(SPRITES_FOLDER + "UpgradedPlayerDown.png");
			ug_player_left = loadImage(SPRITES_FOLDER + "UpgradedPlayerLeft.png");
			ug_player_right = loadImage(SPRITES_FOLDER + "UpgradedPlayerRight.png");
			tank_image = player_up;
		}

		/**
		 * Arrow keys come through Processing's LEFT, RIGHT, UP and DOWN codes and letters are
		 * accepted in both cases. The fire key only sets a flag while the cooldown has run out;
		 * the shell itself is created in the next update.
		 */
		public void input(int k, boolean value) {

			final int A_LOWER = 97;
			final int A_UPPER = 65;
			final int W_LOWER = 119;
			final int W_UPPER = 87;
			final int S_LOWER = 115;
			final int S_UPPER = 83;
			final int D_LOWER = 100;
			final int D_UPPER = 68;

			switch(k) {

				case SPACE:
					if (cooldown < 0) fire = true;
					break;

				case LEFT:
				case A_LOWER:
				case A_UPPER:
					left = value;
					break;

				case RIGHT:
				case D_LOWER:
				case D_UPPER:
					right = value;
					break;

				case UP:
				case W_LOWER:
				case W_UPPER:
					up = value;
					break;

				case DOWN:
				case S_LOWER:
				case S_UPPER:
					down = value;
					break;
			}
		}

		public void update(ArrayList<Shell> shells, float deltaTime) {

			// Sets the position of the player on the next frame.
			int target_x = x;
			int target_y = y;

			// Sets the next fire moment of the player.
			cooldown -= deltaTime;

			// Sets the next position and direction of the tank
			// based on the pressed keys.
			if(up){
				// Only one direction moves the tank per frame, in the order up, down, left, right,
				// so holding up and left moves up.
				target_y -= move_speed;
				direction = 0;
			} else if (down) {
				target_y += move_speed;
				direction = 1;
			} else if (left) {
				target_x -= move_speed;
				direction = 2;
			} else if (right) {
				target_x += move_speed;
				direction = 3;
			}

			//if the player is moving
			if (up || down|| left || right) {
				// Called every frame while moving; AudioManager leaves an already playing sound
				// alone, so the loop is not restarted.
				audio_manager.play_sound("driving.wav");
			} else {
				audio_manager.stop_sound("driving.wav");
			}

			// If the player has fired
			if (fire) {

				int shell_speed;
				if(is_upgraded) shell_speed = UPGRADED_SHELL_SPEED;
				else shell_speed = SHELL_SPEED;

				// The shell starts at the tank centre and Shell's constructor moves it half a tank
				// forward.
				shells.add(new Shell(x, y, direction, shell_speed, SHELL_LAYER_MASK));

				audio_manager.play_sound("shoot.wav");

				// Sets the fire cooldown based if the player has a powerup
				if (!is_upgraded) cooldown = FIRE_COOLDOWN;
				else cooldown = UPGRADED_FIRE_COOLDOWN;

				// Resets the firing flag.
				fire = false;
			}

			// Updating next position if no collisions were detected
			if (!physics_manager.check_collision(target_x, target_y, SIZE, SIZE, collider_id, ALL_LAYERS)) {
				// A blocked move leaves the tank where it is; the direction still changes, so the
				// player can turn in place.
				x = target_x;
				y = target_y;
			}

			// Updating collider's position and parent object reference
			physics_manager.update_collider(collider_id, new AABB(x, y, SIZE, SIZE, PLAYER_LAYER, ColliderParentType.PLAYER, this));
		}

		public void upgrade() {

			// The upgrade lasts only as long as this Player object; a respawn creates a new, plain
			// tank.
			is_upgraded = true;
			move_speed = UPGRADED_SPEED;
			tank_image = ug_player_up;
			audio_manager.play_sound("transform.wav");
		}

		public void draw() {

			// The sprite follows the held key in the order up, left, right, down, and keeps the
			// last one when no key is held.
			if(!is_upgraded){
				if (up) {
					tank_image = player_up;
				} else if (left) {
					tank_image = player_left;
				} else if (right) {
					tank_image = player_right;
				} else if (down) {
					tank_image = player_down;
				}
			} else {
				if(up){
					tank_image = ug_player_up;
				} else if(left) {
					tank_image = ug_player_left;
				} else if(right) {
					tank_image = ug_player_right;
				} else if(down) {
					tank_image = ug_player_down;
				}
			}

			imageMode(CENTER);

			image(tank_image, x, y, SIZE, SIZE);
		}

		// Kills and removes entity from the level
		public void die() {

			audio_manager.play_sound("explosion.wav");
			is_dead = true;
			// is_dead makes GameState stop updating this tank and respawn or end the game on the
			// same frame.
			physics_manager.remove_collider(collider_id);
		}
	}

	/*****************************************************************************
	   ____               ____                        
	  / ___|  ___ ___  _ |  _ \ ___  _ __  _   _ _ __  
	  \___ \ / __/ _ \ '__| |_) / _ \| '_ \| | | | '_ \ 
	   ___) | (_| (_) | |  |  __/ (_) | |_) | |_| | |_) |
	  |____/ \___\___/|_|  |_|   \___/| .__/ \__,_| .__/ 
	                                  |_|         |_|    
	*****************************************************************************/

	class ScorePopup {

		static final float LIFE_TIME = 0.8f;
		static final float SIZE_MULTIPLIER = 0.5f;
		public boolean is_destroyed;
		int x;
		int y;
		int value;
		float size = 1f;
		float time;

	   ScorePopup(int x, int y, int value) {

			this.x = x;
			this.y = y;
			this.value = value;
		}

		public void update(float delta_time) {

			time += delta_time;
			if (time >= LIFE_TIME) {
				is_destroyed = true;
			}

			// Polynomial function that grows and then shrinks the popup over its lifetime
			size = SIZE_MULTIPLIER * (-20 * time * time + 13 * time + 2);
			// The curve starts at 0.5 × 2 = 1, peaks near 2.06 at t ≈ 0.33 s, and drops to 0 at
			// about 0.78 s; at 0.8 s it would be 0.5 × -0.4 = -0.2, so the clamp holds it at 0
			// until removal.
			if (size <= 0) size = 0;
		}

		public void draw() {

			fill(255, 212, 59);
			// Text grows from 30 to about 62 and back; the floor of 1 keeps the size positive once
			// the curve reaches 0.
			float text_size = 30 * size;
			if (text_size <= 0f) {
				text_size = 1f;
			}
			textSize(text_size);
			textAlign(CENTER, CENTER);
			text(value, x, y);
		}
	}

	/*****************************************************************************
	  ____  _          _ _
	 / ___|| |__   ___| | |
	 \___ \| '_ \ / _ \ | |
	  ___) | | | |  __/ | |
	 |____/|_| |_|\___|_|_|
	*****************************************************************************/

	class Shell {

		// CONSTS ////////////////////////////////////////////////////////////////////////////////////////////////////////////
		static final int SIZE = 10;

		// IMPLEMENTATION ////////////////////////////////////////////////////////////////////////////////////////////////////
		int x;
		int y;
		int move_speed;
		PImage shell_sprite;
		boolean up;
		boolean down;
		boolean left;
		boolean right = false;
		int collider_id;
		boolean is_destroyed;
		boolean hit_tank;
		boolean hit_player;
		boolean hit_level;
		boolean hit_from_back;
		boolean hit_flag = false;
		byte layer_mask;

		// PUBLIC METHODS ////////////////////////////////////////////////////////////////////////////////////////////////////
		public Shell(int tx, int ty, int direction, int move_speed, byte layer_mask) {

			x = tx;
			y = ty;
			this.move_speed = move_speed;

			// Sets directions based on orientation
			if (direction == 0) {
				up = true;			// UP
				// The shell starts half a tank (26 pixels) ahead of the centre, at the tank's
				// front edge.
				y -= Player.SIZE / 2; 
			}
			else if (direction == 1) {
				down = true;		// DOWN
				y += Player.SIZE / 2;
			}
			else if (direction == 2) {
				left = true;		// LEFT
				x -= Player.SIZE / 2;
			}
			else if (direction == 3) {
				right = true;		// RIGHT
				x += Player.SIZE / 2;
			}

		 	shell_sprite = loadImage(SPRITES_FOLDER + "Shell.png");
			collider_id = physics_manager.get_collider_id();
			this.layer_mask = layer_mask;
		}

		public void update(ArrayList<Enemy> enemies) {

			// A destroyed shell is removed by GameState in the same frame, so this guard only
			// matters if update is called again.
			if (is_destroyed) return;

			// Changing shell's position based on target direction
			if(up){
				y -= this.move_speed;
			} else if(down) {
				y += this.move_speed;
			} else if(left) {
				 x -= this.move_speed;
			} else if(right) {
				x += this.move_speed;
			}

			// Checking collisions
			if (physics_manager.check_collision(x, y, SIZE, SIZE, collider_id, layer_mask)) {

				// Read right away because the next check_collision call clears this shared list.
				ArrayList<AABB> collided_objects = physics_manager.get_collided_objects();
				for (AABB collider : collided_objects) {

					if (collider.parent_type == ColliderParentType.ENEMY) {

						// A shell travelling in the same direction the enemy faces strikes its
						// rear; only that case sets hit_from_back and upgrades the player.
						Enemy enemy = (Enemy)collider.parent;

						// Checking if we hit the back of the enemy
						if(enemy.direction == 2 && left) hit_from_back = true;
						else if(enemy.direction == 1 && down) hit_from_back = true;
						else if(enemy.direction == 3 && right) hit_from_back = true;
						else if(enemy.direction == 0 && up) hit_from_back = true;

						enemy.die();
						hit_tank = true;
					}

					if (collider.parent_type == ColliderParentType.PLAYER) {

						Player player = (Player)collider.parent;
						player.die();
						hit_tank = true;
						hit_player = true;
					}

					if (collider.parent_type == ColliderParentType.WALL) {
						hit_level = true;
					}

					if (collider.parent_type == ColliderParentType.FLAG) {
						hit_flag = true;
					}
				}

				// Destoying shell and destroying level
				is_destroyed = true;
				// The area erased around the impact spans a tank's width across the line of travel
				// and one node along it: 52 by 16 for a vertical shot, 16 by 52 for a horizontal
				// one.
				int size_x = Grid.NODE_SIZE;
				int size_y = Grid.NODE_SIZE;
				if (up || down) {
					size_x = Player.SIZE;
				}
				else {
					size_y = Player.SIZE;
				}
				physics_manager.remove_colliding_grid_nodes(x, y, size_x, size_y);
				// Unregistering stops the spent shell blocking other movers before GameState drops
				// it.
				physics_manager.remove_collider(collider_id);
				return;
			}

			// Updating collider
			physics_manager.update_collider(collider_id, new AABB(x, y, SIZE, SIZE, layer_mask));
		}

		public void draw() {

			imageMode(CENTER);
			image(shell_sprite, x, y, SIZE, SIZE);
		}
	}

	/*****************************************************************************
	   ____  _        _
	  / ___|| |_ __ _| |_ ___
	  \___ \| __/ _` | __/ _ \
	   ___) | || (_| | ||  __/
	  |____/ \__\__,_|\__\___|
	*****************************************************************************/

	// Base class for the game states
	abstract class State {

		/**
		 * Empty hooks by default; each screen overrides only those it needs.
		 */
		public void on_start() {}
		public void on_input(boolean is_key_down) {}
		public void on_update(float delta_time) {}
		public void on_draw() {}
		public void on_stop() {}
	}

	/*****************************************************************************
	   ____  _        _
	  / ___|| |_ __ _| |_ ___ _ __ ___   __ _ _ __   __ _  __ _  ___ _ __
	  \___ \| __/ _` | __/ _ \ '_ ` _ \ / _` | '_ \ / _` |/ _` |/ _ \ '__|
	   ___) | || (_| | ||  __/ | | | | | (_| | | | | (_| | (_| |  __/ |
	  |____/ \__\__,_|\__\___|_| |_| |_|\__,_|_| |_|\__,_|\__, |\___|_|
														   |___/
	*****************************************************************************/

	// Default entry point of the app
	final static StateType DEFAULT_STATE = StateType.MENU;

	class StateManager {

		// IMPLEMENTATION ////////////////////////////////////////////////////////////////////////////////////////////////////
		private State current_state = build_state(tank_battalion.DEFAULT_STATE);
		/**
		 * Set from millis() once on_start has run, so loading time in on_start is not counted as
		 * game time.
		 */
		private float previous_time;

		// PUBLIC METHODS ////////////////////////////////////////////////////////////////////////////////////////////////////
		public StateManager() {

			// current_state is built by the field initializer before this body runs, so on_start
			// can be called on it here.
			current_state.on_start();
			previous_time = millis();
		}

		private State build_state(StateType state) {

			// Add states here
			switch (state) {

				case MENU:
					return new MenuState();
				case GAME:
					return new GameState();
				case DIFFICULTY_SELECTION:
					return new DifficultyState();
				case CREDITS:
					return new CreditsState();
				case GAME_OVER:
					return new GameOverState();
			}

			println("The state is not added to the build_state() metod!");
			return null;
		}

		/**
		 * Sounds are stopped before the new state is built, so a sound started in its on_start
		 * survives. The new state starts at once, and update_frame then draws it, since it reads
		 * current_state again after on_update.
		 */
		public void switch_state(StateType state) {

			current_state.on_stop();
			audio_manager.stop_all_sounds();
			current_state = build_state(state);
			current_state.on_start();
		}

		public void handle_input(boolean is_key_down) {

			current_state.on_input(is_key_down);
		}

		public void update_frame() {

			// Seconds since the last frame: at 60 frames per second, about 17 ms apart, delta_time
			// is about 0.017.
			float delta_time = (millis() - previous_time) / 1000f;
			previous_time = millis();
			current_state.on_update(delta_time);
			current_state.on_draw();
		}
	}
	/**
	 * Starts the sketch by class name and appends any command line arguments.
	 */
	static public void main(String[] passedArgs) {

		//Starts the application
		String[] appletArgs = new String[] { "tank_battalion" };
		if (passedArgs != null) {
			PApplet.main(concat(appletArgs, passedArgs));
		} else {
			PApplet.main(appletArgs);
		}
	}
}
