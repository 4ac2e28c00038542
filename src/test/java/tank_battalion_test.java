/*
 * Tests drive the tank_battalion sketch without a window, through its state manager, menus, game
 * rounds, physics and scoring. Before each test, start_sketch builds an offscreen Java2D renderer
 * and a PSurfaceNone, sets private PApplet fields by reflection, seeds randomness and runs
 * setup(). Each simulated frame calls draw() after frame() moves the state manager's previous_time
 * back, so that draw sees a chosen elapsed time. Mouse and key input is written straight into the
 * sketch's fields or handlers between frames. Results are read back by reflection or from the
 * layout files, with no rendering checked.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import processing.awt.PGraphicsJava2D;
import processing.core.PApplet;
import processing.core.PSurfaceNone;
import processing.core.PVector;

/**
 * Drives the sketch without a window, as main() joins it. Its sketch path is target/, one level
 * below the root, as at the start, so it reads the real files under ../assets/.
 */
class tank_battalion_test {

	// CONSTS ////////////////////////////////////////////////////////////////////////////////////////////////////////////
	static final int BUTTON_X = 800;
	/**
	 * Screen y coordinates clicked at BUTTON_X, one for each menu button the tests press.
	 */
	static final int PLAY_Y = 518;
	static final int CREDITS_Y = 614;
	static final int BACK_Y = 796;
	static final int EASY_Y = 588;
	static final int NORMAL_Y = 684;
	static final int IMPOSSIBLE_Y = 780;
	static final int PLAY_AGAIN_Y = 478;
	static final int MENU_Y = 574;
	/**
	 * AWT key codes, where letters use their upper-case character codes, so B, W and D are 66, 87
	 * and 68.
	 */
	static final int SPACE = 32;
	static final int DELETE = 127;
	static final int B = 66;
	static final int W = 87;
	static final int D = 68;

	// HELPERS ///////////////////////////////////////////////////////////////////////////////////////////////////////////
	tank_battalion sketch;

	/**
	 * Also called by hand inside loops that need a fresh sketch on each pass, since setup() alone
	 * runs on the sketch already built.
	 */
	@BeforeEach
	void start_sketch() throws ReflectiveOperationException {

		sketch = new tank_battalion();
		// Assigning g directly takes the place of the renderer a running sketch would make for
		// itself, so no window is opened.
		sketch.g = new PGraphicsJava2D();
		sketch.g.setParent(sketch);
		// As settings() asks with smooth(0)
		sketch.g.smooth = 0;
		sketch.g.setSize(tank_battalion.WINDOW_WIDTH, tank_battalion.WINDOW_HEIGHT);
		// The renderer is put into drawing mode once here, because no draw loop wraps setup() or
		// the later draw() calls.
		sketch.g.beginDraw();
		PSurfaceNone surface = new PSurfaceNone(sketch.g);
		surface.initOffscreen(sketch);
		// surface and sketchPath are not reachable from the test, so they are set through
		// reflection on the class that declares them.
		field(PApplet.class, "surface").set(sketch, surface);
		field(PApplet.class, "sketchPath").set(sketch, new File("target").getAbsolutePath());
		// width and height are set directly because size() and settings() never run here.
		sketch.width = tank_battalion.WINDOW_WIDTH;
		sketch.height = tank_battalion.WINDOW_HEIGHT;
		// A fixed seed makes spawns and random enemy choices repeat from run to run.
		sketch.randomSeed(1);
		// setup() must come last, once the surface, sketch path and size it relies on are in
		// place.
		sketch.setup();
	}

	Field field(Class<?> type, String name) throws ReflectiveOperationException {

		// getDeclaredField searches only the class given, so callers must pass the declaring
		// class, such as PApplet for surface rather than tank_battalion.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	tank_battalion.State state() throws ReflectiveOperationException {

		return (tank_battalion.State) field(tank_battalion.StateManager.class, "current_state").get(sketch.state_manager);
	}

	int[][] nodes(tank_battalion.Grid grid) throws ReflectiveOperationException {

		return (int[][]) field(tank_battalion.Grid.class, "nodes").get(grid);
	}

	// Reads a layout as Grid holds it: nodes[x][y]
	int[][] layout(int number) throws Exception {

		// The path is relative to the working directory, while the sketch reads ../assets/ from
		// target/, so the two match only when the tests run from the root.
		List<String> lines = Files.readAllLines(Path.of("assets/levels/layout-" + number + ".ini"));
		int[][] nodes = new int[52][52];
		for (int y = 0; y < 52; y++) {
			String[] values = lines.get(y).split(" ");
			for (int x = 0; x < 52; x++) {
				// File rows are y and values within a row are x, so the matrix is transposed as it
				// is stored. A line with fewer than 52 values throws, and extra values are
				// ignored.
				nodes[x][y] = Integer.parseInt(values[x]);
			}
		}
		return nodes;
	}

	// Runs one frame of the given length in seconds
	void frame(float seconds) throws ReflectiveOperationException {

		// Setting previous_time back makes the next draw() measure exactly that gap. For example,
		// at millis() 5000 and 0.5 s, previous_time becomes 4500.
		field(tank_battalion.StateManager.class, "previous_time").setFloat(sketch.state_manager, sketch.millis() - seconds * 1000);
		sketch.draw();
	}

	void frames(int count) throws ReflectiveOperationException {

		for (int i = 0; i < count; i++) {
			frame(1 / 60f);
		}
	}

	/**
	 * One frame runs with the button down and one with it up, so both the press and the release
	 * are seen at the same point.
	 */
	void click(int y) throws ReflectiveOperationException {

		sketch.mouseX = BUTTON_X;
		sketch.mouseY = y;
		sketch.mousePressed = true;
		frames(1);
		sketch.mousePressed = false;
		frames(1);
	}

	/**
	 * Calls the handlers at once with no frame between, so the effect shows only on the next
	 * draw().
	 */
	void key(int code, boolean is_down) {

		sketch.keyCode = code;
		if (is_down) sketch.keyPressed();
		else sketch.keyReleased();
	}

	void hold(int code, int count) throws ReflectiveOperationException {

		key(code, true);
		frames(count);
		key(code, false);
	}

	void fire() throws ReflectiveOperationException {

		// The half-second frame first lets any firing cooldown run out, so the press that follows
		// can fire.
		frame(0.5f);
		key(SPACE, true);
		key(SPACE, false);
		frames(1);
	}

	tank_battalion.GameState start_game(int difficulty_y, boolean spawn_opponents) throws ReflectiveOperationException {

		// Two clicks are needed: Play on the title menu, then the difficulty button.
		click(PLAY_Y);
		click(difficulty_y);
		tank_battalion.GameState game = (tank_battalion.GameState) state();
		// Turning spawning off after the game starts keeps the board free of enemies the test did
		// not add.
		game.spawn_opponents = spawn_opponents;
		return game;
	}

	// An enemy that keeps its direction and holds its fire
	tank_battalion.Enemy add_enemy(tank_battalion.GameState game, int x, int y, int direction) {

		// Enemy is an inner class, so it has to be built through the sketch instance.
		tank_battalion.Enemy enemy = sketch.new Enemy(x, y, tank_battalion.TankType.NORMAL);
		enemy.direction = direction;
		enemy.rotate_delay = 1000;
		enemy.fire_delay = 1000;
		game.enemies.add(enemy);
		return enemy;
	}

	// JOBS //////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Test
	void starts_on_the_title_menu() throws Exception {

		frames(1);
		assertInstanceOf(tank_battalion.MenuState.class, state());
	}

	@Test
	void menu_buttons_open_credits_and_difficulty() throws Exception {

		click(CREDITS_Y);
		assertInstanceOf(tank_battalion.CreditsState.class, state());
		click(BACK_Y);
		assertInstanceOf(tank_battalion.MenuState.class, state());
		click(PLAY_Y);
		assertInstanceOf(tank_battalion.DifficultyState.class, state());
	}

	@Test
	void each_difficulty_starts_round_1() throws Exception {

		// The order matches Difficulty.values(), EASY, NORMAL, IMPOSSIBLE, which the assertion
		// below relies on.
		int[] buttons = {EASY_Y, NORMAL_Y, IMPOSSIBLE_Y};
		for (int i = 0; i < buttons.length; i++) {
			start_sketch();
			tank_battalion.GameState game = start_game(buttons[i], true);
			assertEquals(tank_battalion.Difficulty.values()[i], sketch.game_data.difficulty);
			assertEquals(1, game.round);
			assertArrayEquals(layout(1), nodes(game.grid));
			assertEquals(262, game.player.x);
			assertEquals(834, game.player.y);
			// The flag sits at grid node (26, 50): 232 + 26 * 16 = 648 and 32 + 50 * 16 = 832.
			assertEquals(648, game.flag.x);
			assertEquals(832, game.flag.y);
			assertEquals(13, game.opponents_left);
		}
	}

	@Test
	void player_moves_stops_and_fires_with_a_cooldown() throws Exception {

		tank_battalion.GameState game = start_game(NORMAL_Y, false);
		// The wall is at the player's left, and the bricks round the flag stop it on the right
		hold(tank_battalion.LEFT, 1);
		assertEquals(262, game.player.x);
		hold(W, 1);
		// One 1/60 s frame moves the player up 4 px, from 834 to 830.
		assertEquals(830, game.player.y);

		fire();
		assertEquals(1, game.shells.size());
		// Space stays held across a frame, and the assertion shows a held key fires nothing more.
		key(SPACE, true);
		frames(1);
		assertEquals(1, game.shells.size());
		fire();
		assertEquals(2, game.shells.size());

		hold(D, 100);
		// After 100 frames the player has moved 260 px from 262 and stopped at 522.
		assertEquals(522, game.player.x);
	}

	@Test
	void shells_open_bricks_and_kill_enemies() throws Exception {

		tank_battalion.GameState game = start_game(NORMAL_Y, false);
		hold(D, 70);
		fire();
		frames(2);
		int[][] nodes = nodes(game.grid);
		// Only column 20 loses its bricks, in rows 48 to 51; the column next to it is still there.
		for (int y = 48; y < 52; y++) {
			assertEquals(0, nodes[20][y]);
			assertNotEquals(0, nodes[21][y]);
		}

		// Facing up, the enemy is hit from behind; facing down, from the front
		for (int direction : new int[] {0, 1}) {
			start_sketch();
			game = start_game(NORMAL_Y, false);
			// Placed in the player's column at x 262, above the player at y 830.
			tank_battalion.Enemy enemy = add_enemy(game, 262, 776, direction);
			fire();
			frames(5);
			assertTrue(enemy.is_dead);
			assertEquals(direction == 0, game.player.is_upgraded);
			// Right after the kill the score is still 0, and five 0.2 s frames later it has been
			// added.
			assertEquals(0, sketch.game_data.score);
			for (int i = 0; i < 5; i++) {
				frame(0.2f);
			}
			int score = sketch.game_data.score;
			assertTrue(score >= 200 && score <= 1500 && score % 100 == 0, "score " + score);
			assertEquals(score, game.score_popups.get(0).value);
		}
	}

	@Test
	void enemies_spawn_in_the_top_row_up_to_the_rounds_count_and_move_and_fire() throws Exception {

		tank_battalion.GameState game = start_game(NORMAL_Y, true);
		// The last three opponents of the round
		game.opponents_left = 3;
		for (int i = 0; i < 6; i++) {
			frame(4.1f);
			assertEquals(Math.min(i + 1, 3), game.enemies.size());
			if (i < 3) {
				// Each spawned enemy's y lies within 3 px of 74, the top row.
				assertEquals(74, game.enemies.get(i).y, 3);
			}
		}
		tank_battalion.Enemy enemy = game.enemies.get(0);
		int x = enemy.x;
		int y = enemy.y;
		frames(10);
		assertTrue(enemy.x != x || enemy.y != y);
		assertFalse(game.shells.isEmpty());
	}

	@Test
	void two_shell_hits_on_the_flag_end_the_game() throws Exception {

		tank_battalion.GameState game = start_game(NORMAL_Y, false);
		hold(D, 70);
		// Four shots clear the bricks between the player and the flag, and the fifth hits it
		for (int i = 0; i < 5; i++) {
			fire();
			frames(20);
		}
		assertEquals(1, game.flag.hits);
		assertFalse(game.flag.game_over);
		fire();
		frames(20);
		assertTrue(game.flag.game_over);
		// At 2 s after the flag falls the game is still showing; by 4 s it has moved to the game
		// over screen.
		frame(2f);
		assertSame(game, state());
		frame(2f);
		assertInstanceOf(tank_battalion.GameOverState.class, state());

		click(MENU_Y);
		assertInstanceOf(tank_battalion.MenuState.class, state());
		// Jumps straight back to the game over screen, so its other button can be tested without
		// another game.
		sketch.state_manager.switch_state(tank_battalion.StateType.GAME_OVER);
		click(PLAY_AGAIN_Y);
		assertInstanceOf(tank_battalion.DifficultyState.class, state());
	}

	@Test
	void the_player_comes_back_twice_then_the_game_ends() throws Exception {

		tank_battalion.GameState game = start_game(NORMAL_Y, false);
		// Facing down with no fire delay, the enemy shoots straight at the player below it over
		// and over.
		add_enemy(game, 262, 650, 1).fire_delay = 0;
		Set<tank_battalion.Player> players = new HashSet<tank_battalion.Player>();
		// At most 600 frames of 0.1 s, or 60 simulated seconds; the loop ends once the game state
		// is left.
		for (int i = 0; i < 600 && state() == game; i++) {
			players.add(game.player);
			frame(0.1f);
		}
		// Three distinct Player objects show each respawn creates a new one: the first life and
		// two comebacks.
		assertEquals(3, players.size());
		assertEquals(0, game.n_lives);
		assertInstanceOf(tank_battalion.GameOverState.class, state());
	}

	@Test
	void round_2_starts_on_layout_2_when_every_opponent_is_gone() throws Exception {

		tank_battalion.GameState game = start_game(NORMAL_Y, true);
		// Debugging mode is what lets DELETE remove the enemies, both here and in the next test.
		sketch.physics_manager.is_debugging = true;
		// Each pass lets one spawn happen, then deletes what is on screen, until the round changes
		// or 60 passes are used up.
		for (int i = 0; i < 60 && game.round == 1; i++) {
			frame(4.1f);
			key(DELETE, true);
		}
		assertEquals(2, game.round);
		assertArrayEquals(layout(2), nodes(game.grid));
		assertEquals(16, game.opponents_left);
	}

	@Test
	void b_plays_the_easter_egg_and_delete_destroys_the_enemies_on_screen() throws Exception {

		tank_battalion.GameState game = start_game(NORMAL_Y, true);
		sketch.physics_manager.is_debugging = true;
		key(B, true);
		assertTrue(sketch.audio_manager.sounds.containsKey("bruh.mp3"));

		while (game.enemies.size() < 2) {
			frame(4.1f);
		}
		int on_screen = game.enemies.size();
		key(DELETE, true);
		assertTrue(game.enemies.isEmpty());
		// DELETE gives 10 points for each enemy it removes.
		assertEquals(10 * on_screen, sketch.game_data.score);
		assertEquals(13 - on_screen, game.opponents_left);
	}

	// RULES /////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Test
	void collision_layers_keep_shells_off_their_own_side_and_everything_meets_the_flag() throws Exception {

		tank_battalion.GameState game = start_game(NORMAL_Y, false);
		tank_battalion.Enemy enemy = add_enemy(game, 904, 400, 0);
		frames(1);
		tank_battalion.PhysicsManager physics = sketch.physics_manager;
		int size = tank_battalion.Shell.SIZE;
		byte player_shells = tank_battalion.Player.SHELL_LAYER_MASK;
		byte enemy_shells = tank_battalion.Enemy.SHELL_LAYER_MASK;

		// A mask for player shells does not meet the player, and a mask for enemy shells does not
		// meet the enemy; each meets the other side.
		assertFalse(physics.check_collision(game.player.x, game.player.y, size, size, -1, player_shells));
		assertTrue(physics.check_collision(game.player.x, game.player.y, size, size, -1, enemy_shells));
		assertFalse(physics.check_collision(enemy.x, enemy.y, size, size, -1, enemy_shells));
		assertTrue(physics.check_collision(enemy.x, enemy.y, size, size, -1, player_shells));
		for (byte mask : new byte[] {player_shells, enemy_shells, tank_battalion.ALL_LAYERS}) {
			// The flag is met by every mask, including ALL_LAYERS.
			assertTrue(physics.check_collision(648, 832, size, size, -1, mask));
		}
	}

	@Test
	void both_corner_tests_find_overlaps_and_a_shell_clears_a_tank_wide_strip() throws Exception {

		tank_battalion.GameState game = start_game(NORMAL_Y, false);
		tank_battalion.PhysicsManager physics = sketch.physics_manager;
		// A new collider id is taken, and update_collider then places or replaces the box that
		// belongs to it.
		int id = physics.get_collider_id();
		int shell = tank_battalion.Shell.SIZE;
		int tank = tank_battalion.Enemy.SIZE;

		// A small obstacle inside the box, then the box inside a large obstacle
		physics.update_collider(id, sketch.new AABB(904, 400, shell, shell, tank_battalion.DEFAULT_LAYER));
		assertTrue(physics.check_collision(904, 400, tank, tank, -1, tank_battalion.ALL_LAYERS));
		physics.update_collider(id, sketch.new AABB(904, 400, tank, tank, tank_battalion.DEFAULT_LAYER));
		assertTrue(physics.check_collision(904, 400, shell, shell, -1, tank_battalion.ALL_LAYERS));
		// Touching edges collide, a pixel apart they don't, and other layers are passed through
		assertTrue(physics.check_collision(904, 431, shell, shell, -1, tank_battalion.ALL_LAYERS));
		assertFalse(physics.check_collision(904, 432, shell, shell, -1, tank_battalion.ALL_LAYERS));
		assertFalse(physics.check_collision(904, 400, shell, shell, -1, tank_battalion.PLAYER_LAYER));

		// A shell coming down onto the top of a brick column clears one row across the tank's width
		physics.remove_colliding_grid_nodes(328, 164, tank_battalion.Player.SIZE, tank_battalion.Grid.NODE_SIZE);
		int[][] nodes = nodes(game.grid);
		for (int x = 4; x < 8; x++) {
			assertEquals(0, nodes[x][8]);
			assertEquals(1, nodes[x][9]);
		}
	}

	@Test
	void rounds_map_to_layouts_and_grid_coordinates_convert() throws Exception {

		// Round 23 gives layout 1 again, as round 20 does, so rounds past the last layout map back
		// onto earlier layouts.
		int[][] rounds_and_layouts = {{20, 1}, {17, 2}, {9, 3}, {22, 8}, {23, 1}};
		for (int[] pair : rounds_and_layouts) {
			assertArrayEquals(layout(pair[1]), nodes(sketch.new Grid(pair[0])), "round " + pair[0]);
		}
		assertEquals(new PVector(232, 32), tank_battalion.grid_to_screen_coords(0, 0));
		// Each node is 16 px: 232 + 51 * 16 = 1048 and 32 + 51 * 16 = 848.
		assertEquals(new PVector(1048, 848), tank_battalion.grid_to_screen_coords(51, 51));
		// (648 - 232) / 16 = 26 and (834 - 32) / 16 = 50.125, which gives node 50.
		assertEquals(new PVector(26, 50), tank_battalion.screen_to_grid_coords(648, 834));
	}

	@Test
	void score_sets_a_new_best_only_above_the_high_score() throws Exception {

		tank_battalion.GameData data = sketch.game_data;
		data.add_score(300);
		assertTrue(data.new_best);
		// Resetting clears the score and new_best but keeps the high score.
		data.reset_score();
		assertEquals(0, data.score);
		assertEquals(300, data.high_score);
		assertFalse(data.new_best);
		data.add_score(300);
		// Matching the high score exactly does not count as a new best; going 10 above it does,
		// and raises the high score.
		assertFalse(data.new_best);
		data.add_score(10);
		assertTrue(data.new_best);
		assertEquals(310, data.high_score);
	}

	@Test
	void enemies_turn_along_the_primary_then_the_secondary_direction() {

		tank_battalion.Enemy enemy = sketch.new Enemy(0, 0, tank_battalion.TankType.NORMAL);
		// The primary direction follows the larger axis and the secondary one the other axis. As
		// asserted, 0 is up, 1 down, 2 left and 3 right. On a tie, either axis may be chosen.
		assertEquals(3, enemy.get_primary_direction(new PVector(100, -30)));
		assertEquals(0, enemy.get_secondary_direction(new PVector(100, -30)));
		assertEquals(1, enemy.get_primary_direction(new PVector(-10, 50)));
		assertEquals(2, enemy.get_secondary_direction(new PVector(-10, 50)));
		assertTrue(Set.of(1, 3).contains(enemy.get_primary_direction(new PVector(5, 5))));
	}

	// Directions that an enemy chooses over many tries, aiming at a player 100 px right and 30 px down
	Set<Integer> choices(tank_battalion.Difficulty difficulty, int x, int y) {

		sketch.game_data.difficulty = difficulty;
		tank_battalion.Enemy enemy = sketch.new Enemy(x, y, tank_battalion.TankType.NORMAL);
		Set<Integer> directions = new HashSet<Integer>();
		// Forty tries make it very likely that every direction a random pick allows shows up at
		// least once.
		for (int i = 0; i < 40; i++) {
			enemy.be_smart(new PVector(x + 100, y + 30), new PVector(x + 5000, y + 5000));
			directions.add(enemy.target_direction);
		}
		return directions;
	}

	@Test
	void difficulty_sets_how_enemies_choose_their_direction() throws Exception {

		// A running game supplies the grid that decides which directions are blocked.
		start_game(NORMAL_Y, false);
		// At (904, 130) every direction is open
		assertEquals(Set.of(3), choices(tank_battalion.Difficulty.IMPOSSIBLE, 904, 130));
		assertEquals(Set.of(1, 3), choices(tank_battalion.Difficulty.NORMAL, 904, 130));
		assertEquals(Set.of(0, 1, 2, 3), choices(tank_battalion.Difficulty.EASY, 904, 130));
		// At (904, 400) bricks block left and right, so the primary direction (right) is closed
		assertEquals(Set.of(1), choices(tank_battalion.Difficulty.IMPOSSIBLE, 904, 400));
		assertEquals(Set.of(1), choices(tank_battalion.Difficulty.NORMAL, 904, 400));
		assertEquals(Set.of(0, 1), choices(tank_battalion.Difficulty.EASY, 904, 400));
	}
}
