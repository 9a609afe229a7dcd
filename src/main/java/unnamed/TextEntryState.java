/*
 * Runs the front-end screens as a state machine keyed by state. setState does each state's entry
 * work (soft keys, texts, menus, scene requests, quitting), update advances the timed states
 * (staged loading, the logo and title animation, the more-games screen, the name-entry timeout),
 * handleKey routes input, and render draws whatever the current state shows. start must run first:
 * it enters loading state 1, which builds the main menu and then moves to nextState. From the main
 * menu the player picks a look, types a name with multi-tap number keys and starts the game
 * through state 2, or opens popups, data deletion, more games or quit.
 */
package unnamed;

final class TextEntryState extends BaseState {
	/**
	 * State entered when loading reaches stage 2; start turns a -1 argument into 7, the main menu.
	 */
	private int nextState;
	/**
	 * Loading sub-step for state 1, running 0, 1, 2, with at least one update per step.
	 */
	private int stage;
	/**
	 * Title sub-step for state 6: 0 shows a still sprite, 1 plays the animation, 2 waits for a
	 * key, and 3 leaves for the menu.
	 */
	private int phase;
	/**
	 * Milliseconds since the last setPhase; phase 0 waits for 3000.
	 */
	private int elapsed;
	private int state;
	/**
	 * Menu array whose index 2 holds the selection and whose items start at index 5, so the chosen
	 * item is mainMenu[5 + mainMenu[2]].
	 */
	private short[] mainMenu;
	/**
	 * Scene and argument passed to requestScene when state 2 is entered; startGame sets them to 2
	 * and 4.
	 */
	private int nextScene;
	private int nextSceneArg;
	private AnimationFrame animator;
	/**
	 * True while the last inserted letter can still be cycled by pressing the same key again.
	 */
	private boolean multiTapPending;
	/**
	 * Insert position in the name, from 0 to 8; it stays on a pending letter and moves past it
	 * only when that letter is committed.
	 */
	private int cursorPos;
	/**
	 * Milliseconds since the last number key in name entry; 1250 commits the pending letter.
	 */
	private int idleTime;
	/**
	 * Row of keyChars last pressed, or -1 when no letter is pending.
	 */
	private int lastKeyIndex;
	private int charIndex;
	/**
	 * Output of measureSprite; bounds[0] shifts the title text in phase 2.
	 */
	private int[] bounds = new int[2];
	private int titleAnim;
	private short[] languages;
	// multi-tap letters for the number keys 1..9 and 0
	private static final char[][] keyChars = new char[][] {
		{'1'},
		{'A', 'B', 'C', '2'},
		{'D', 'E', 'F', '3'},
		{'G', 'H', 'I', '4'},
		{'J', 'K', 'L', '5'},
		{'M', 'N', 'O', '6'},
		{'P', 'Q', 'R', 'S', '7'},
		{'T', 'U', 'V', '8'},
		{'W', 'X', 'Y', 'Z', '9'},
		{'0'}
	};

	public TextEntryState(GameCore core) {
		super(core);
		this.state = 0;
		this.nextScene = 0;
		this.nextSceneArg = -1;
	}

	/**
	 * Any state can be requested as the target; loading always runs first.
	 */
	public final void start(int targetState) {
		this.setState(1);
		this.core.runTableFully(4);
		if (targetState == -1) {
			targetState = 7;
		}

		this.nextState = targetState;
		this.stage = 0;
		this.phase = 0;
		// The animator is kept across restarts and only created on the first call.
		if (this.animator == null) {
			this.animator = new AnimationFrame();
		}

		this.onStart();
	}

	public final boolean isGameScene() {
		return false;
	}

	public final void pause() {
	}

	public final void onExit() {
		GameCore.applyTable(772, -1);
		Bootstrap.releaseHeader();
	}

	public final void render(Painter painter) {
		// An open popup replaces the state's own drawing.
		if (this.isPopupOpen()) {
			BaseState.drawBackdrop(painter, 77);
			this.drawPopup(painter);
		} else {
			switch (this.state) {
				case 1:
					this.drawBackdropScreen(painter);
					break;
				case 4:
					BaseState.drawBackdrop(painter, 77);
					this.drawLanguageList(painter);
					break;
				case 5:
					BaseState.drawBackdrop(painter, 77);
					this.drawMessageBox(painter, 512);
					break;
				case 6: {
					GameCore core = this.core;
					switch (this.phase) {
						case 0:
							BaseState.drawBackdrop(painter, 0);
							Renderer.drawSprite(painter, 95, 0, 64, 74);
							break;
						case 1:
							this.animator.draw(painter);
							break;
						case 2:
							// The text x is 64 plus the first value measureSprite writes for
							// sprite 96.
							int[] bounds = this.bounds;
							Renderer.measureSprite(bounds, 96, 0, 0);
							this.animator.draw(painter);
							core.drawTextId(8, 64 + bounds[0], 119, 3);
					}
					break;
				}
				case 7:
					BaseState.drawBackdrop(painter, 77);
					this.drawMenu(painter, this.mainMenu);
					break;
				case 9:
					this.core.getMoreGames().paintTo(painter);
					break;
				case 10:
				// States 10 and 11 share the framed look preview; only 11 adds the name field.
				case 11: {
					BaseState.drawBackdrop(painter, 77);
					GameCore core = this.core;
					Renderer.drawSprite(painter, core.getLookSprite((byte) 0), 0, 64, 74);
					Renderer.setPaletteIndex(painter, 76);
					painter.drawRect(25, 29, 76, 89);
					Renderer.setPaletteIndex(painter, 5);
					painter.fillRect(26, 30, 75, 7);
					Renderer.setPaletteIndex(painter, 69);
					painter.fillRect(26, 30, 75, 3);
					core.drawTextId(185, 64, 31, 17);
					if (this.state == 11) {
						// name entry field with the typed name and its cursor
						CompactString nameBuffer = core.getNameBuffer();
						core.layoutText(186, 0, 76);
						core.drawText(64, 80, 17);
						Renderer.setPaletteIndex(painter, 1);
						painter.fillRect(46, 106, 35, 9);
						core.drawElement(nameBuffer, 48, 108, 20);
						int cursor = this.cursorPos;
						// no cursor once the name is full
						if (cursor == 8) {
							cursor = -1;
						}
						if (cursor != -1) {
							int cursorWidth = 3;
							int cursorX = 48;
							if (nameBuffer != null) {
								// The cursor sits after the measured text before it and is as wide
								// as the letter under it, or 3 pixels at the end; for name AB with
								// cursor 2 it starts at 48 plus the width of AB.
								cursorX = 48 + Bootstrap.measureText(nameBuffer, 0, cursor);
								if (cursor != core.getNameLength()) {
									cursorWidth = Bootstrap.measureText(nameBuffer, cursor, 1);
								}
							}

							Renderer.setPaletteIndex(painter, 0);
							painter.fillRect(cursorX, 113, cursorWidth, 1);
						}
					} else {
						Renderer.drawSprite(painter, 0, 0, 52, 62);
						Renderer.drawSprite(painter, 1, 0, 76, 62);
						core.layoutText(240, 0, 76);
						core.drawText(64, 80, 17);
					}
					break;
				}
				case 13:
					this.drawMessageBox(painter, 512);
					break;
				case 14:
					BaseState.drawBackdrop(painter, 77);
					this.drawMessageBox(painter, 512);
			}
		}

		// The more-games screen draws its own controls, so soft keys are skipped there.
		if (this.state != 9) {
			this.core.drawSoftKeys(painter);
		}

	}

	public final void handleKey(int keys, int command) {
		// Keys are ignored during loading.
		if (this.state != 1) {
			if (this.isPopupOpen()) {
				this.handlePopupKeys(keys, command);
				if (!this.isPopupOpen()) {
					// Re-entering the same state restores its soft keys after the popup closes.
					this.setState(this.state);
				}

			} else {
				TextEntryState self = this;
				GameCore core = this.core;
				int selected;
				switch (this.state) {
					case 4:
						boolean confirmed = false;
						// The confirm press is recorded first so that the language is applied
						// before setState(5) opens text 33.
						if (this.isKeyPressed(keys, command, 4128, 16)) {
							confirmed = true;
						}

						this.handleLanguageKeys(keys, command);
						if (confirmed) {
							this.setState(5);
						}

						return;
					case 5:
						if (self.isKeyPressed(keys, command, 4128, 32)) {
							core.toggleSound();
							self.setState(6);
						} else if (self.isKeyPressed(keys, command, 0, 64)) {
							self.setState(6);
						}

						return;
					case 6:
						if (self.phase == 2 && self.isKeyPressed(keys, command, 4128, 0)) {
							self.setPhase(3);
						}

						return;
					case 7:
						if (self.isKeyPressed(keys, command, 4128, 16)) {
							selected = 5 + self.mainMenu[2];
							switch (self.mainMenu[selected]) {
								case 14:
									self.setState(14);
									break;
								case 18:
									// With a save, item 18 starts the game at once; otherwise the
									// player goes to look selection.
									if (self.core.hasSave()) {
										self.startGame();
										return;
									}

									self.setState(10);
									break;
								case 19:
									self.setState(13);
									break;
								case 20:
									self.openPopup(0);
									break;
								case 21:
									self.openPopup(1);
									break;
								case 22:
									self.openPopup(2);
									break;
								case 23:
									self.setState(9);
							}
						} else if (self.isKeyPressed(keys, command, 0, 4)) {
							self.setState(3);
						} else {
							core.updateMenu(self.mainMenu, keys);
						}

						return;
					case 10:
						if (self.isKeyPressed(keys, command, 4128, 2)) {
							self.setState(11);
						} else if (self.isKeyPressed(keys, command, 0, 4)) {
							self.setState(7);
						} else if (self.isKeyPressed(keys, command, 98384, 0)) {
							self.core.cycleLook();
						}

						return;
					case 11:
						// Mask 1023 covers the ten number-key bits mapped below; any other key is
						// confirm, delete or back.
						if (!self.isKeyPressed(keys, command, 1023, 0)) {
							if (self.isKeyPressed(keys, command, 4096, 2)) {
								// Confirm starts the game only if the name is not empty.
								if (core.getNameLength() != 0) {
									self.startGame();
									return;
								}
							} else if (self.isKeyPressed(keys, command, 557056, 0)) {
								// Committing first moves the cursor past a pending letter, so
								// delete removes it; for a pending A at 0, the cursor goes to 1,
								// back to 0, and A is removed.
								self.resetMultiTap();
								if (self.cursorPos > 0) {
									self.cursorPos--;
									core.removeNameChar(self.cursorPos);
								}

								// The second soft key is shown only while the name has letters.
								core.setSoftKeys(4, core.getNameLength() == 0 ? 0 : 2);
							} else if (self.isKeyPressed(keys, command, 0, 4)) {
								self.setState(10);
							}

							return;
						}

						int keyIndex;
						// Maps key bits to keyChars rows: 2 gives row 0 ('1'), 4 through 512 give
						// rows 1 to 8, and 1 gives row 9 ('0').
						switch (keys) {
							case 1:
								keyIndex = 9;
								break;
							case 2:
								keyIndex = 0;
								break;
							case 4:
								keyIndex = 1;
								break;
							case 8:
								keyIndex = 2;
								break;
							case 16:
								keyIndex = 3;
								break;
							case 32:
								keyIndex = 4;
								break;
							case 64:
								keyIndex = 5;
								break;
							case 128:
								keyIndex = 6;
								break;
							case 256:
								keyIndex = 7;
								break;
							case 512:
								keyIndex = 8;
								break;
							default:
								keyIndex = -1;
						}

						if (keyIndex != -1) {
							core.clearKeys(1023);
							char[] keyChars = TextEntryState.keyChars[keyIndex];
							// Repeating the pending key cycles through its row in place; row 1
							// pressed five times gives A, B, C, 2, then A again, because (3 + 1) %
							// 4 is 0.
							if (self.multiTapPending && keyIndex == self.lastKeyIndex) {
								self.idleTime = 0;
								self.charIndex = (self.charIndex + 1) % keyChars.length;
								core.setNameChar(self.cursorPos, keyChars[self.charIndex]);
							} else {
								// A different key commits the pending letter, then inserts the
								// row's first letter at the new cursor unless the name already
								// holds 8.
								self.resetMultiTap();
								if (core.getNameLength() != 8) {
									core.insertNameChar(self.cursorPos, keyChars[0]);
									self.multiTapPending = true;
									self.idleTime = 0;
									self.lastKeyIndex = keyIndex;
									self.charIndex = 0;
								}
							}

							core.setSoftKeys(4, core.getNameLength() == 0 ? 0 : 2);
						}

						return;
					case 13:
					case 14:
						if (self.isKeyPressed(keys, command, 0, 32)) {
							if (self.state == 13) {
								// setState(10) clears the save flag before buildMenu, so the
								// rebuilt menu drops item 19.
								self.setState(10);
								GameCore.deleteData();
								self.core.saveSettings();
								self.buildMenu();
							} else if (self.state == 14) {
								self.setState(3);
							}

							return;
						}

						if (!self.isKeyPressed(keys, command, 0, 64) || self.state != 13 && self.state != 14) {
							return;
						}

						// Back in either box returns to the main menu.
						self.setState(7);
						return;
					default:
						return;
				}
			}
		}
	}

	public final void update(int delta) {
		switch (this.state) {
			case 1: {
				TextEntryState self = this;
				GameCore core = this.core;
				switch (self.stage) {
					case 0:
						self.mainMenu = new short[15];
						// Stage 0 builds the menu and resets the table; stage 1 calls runTable(4)
						// once per update until it reports done.
						self.buildMenu();
						Bootstrap.setMode(2);
						++self.stage;
						core.resetTable();
						break;
					case 1:
						if (core.runTable(4)) {
							++self.stage;
						}
						break;
					case 2:
						self.setState(self.nextState);
				}
				break;
			}
			case 6: {
				TextEntryState self = this;
				AnimationFrame frame = self.animator;
				self.elapsed += delta;
				// After 3000 ms the title animation is loaded, starting at its last frame if bit 8
				// (reverse) is set, or else at frame 0; when it is already loaded, only an
				// out-of-range index is corrected.
				if (self.phase == 0 && self.elapsed >= 3000) {
					short seqId = (short)self.titleAnim;
					if (frame.anim != seqId) {
						frame.anim = seqId;
						if ((frame.flags & 8) != 0) {
							frame.frameIndex = Renderer.frameCount(frame.anim) - 1;
						} else {
							frame.frameIndex = 0;
						}

						frame.frameTime = 0;
					} else if (frame.frameIndex >= Renderer.frameCount(frame.anim)) {
						frame.frameIndex = 0;
					} else if (frame.frameIndex < 0) {
						frame.frameIndex = Renderer.frameCount(frame.anim) - 1;
					}

					// Flags 3 keep bit 2 (playing) but clear bits 4 (loop) and 8 (reverse), so the
					// animation runs forward once.
					frame.flags = 3;
					self.setPhase(1);
				} else if (self.phase == 1) {
					if ((frame.flags & 2) != 0) {
						frame.frameTime += delta;
						// Leftover time carries into the next frame; with a duration of 100 and
						// frameTime 130, the next frame starts at 30.
						if (frame.frameTime > Renderer.frameDuration(frame.anim, frame.frameIndex)) {
							if ((frame.flags & 8) != 0) {
								frame.frameTime -= Renderer.frameDuration(frame.anim, frame.frameIndex);
								if (frame.frameTime < 0) {
									frame.frameTime = 0;
								}

								--frame.frameIndex;
								if (frame.frameIndex <= 0) {
									if ((frame.flags & 4) != 0) {
										frame.frameIndex = Renderer.frameCount(frame.anim) - 1;
									} else {
										frame.frameIndex = 0;
										frame.flags &= -3;
									}
								}
							} else {
								frame.frameTime -= Renderer.frameDuration(frame.anim, frame.frameIndex);
								if (frame.frameTime < 0) {
									frame.frameTime = 0;
								}

								++frame.frameIndex;
								if (frame.frameIndex >= Renderer.frameCount(frame.anim)) {
									if ((frame.flags & 4) != 0) {
										frame.frameIndex = 0;
									} else {
										// A non-looping animation stops on its last frame and
										// clears bit 2, which moves the title to phase 2.
										frame.frameIndex = Renderer.frameCount(frame.anim) - 1;
										frame.flags &= -3;
									}
								}
							}
						}
					}

					boolean isPlaying = (frame.flags & 2) != 0;
					if (!isPlaying) {
						self.setPhase(2);
					}
				}
				break;
			}
			case 9: {
				TextEntryState self = this;
				GameScreen moreGames = this.core.getMoreGames();
				// The more-games screen is flushed while active; once it closes, input is restored
				// and the main menu returns.
				if (moreGames.isActive()) {
					moreGames.flush();
				} else {
					self.core.setDeferInput(false);
					self.setState(7);
				}

				return;
			}
			case 11: {
				TextEntryState self = this;
				self.idleTime += delta;
				// An idle pending letter is committed after 1250 ms, so the next press of the same
				// key starts a new letter.
				if (self.multiTapPending && self.idleTime >= 1250) {
					self.resetMultiTap();
				}
			}
		}
	}

	/**
	 * Every change clears key state and soft-key mode before running the entry actions for the new
	 * state.
	 */
	private void setState(int newState) {
		GameCore core = this.core;
		this.state = newState;
		core.clearKeyState();
		core.resetSoftKeyMode();
		switch (newState) {
			case 1:
				core.setSoftKeys(0, 0);
				break;
			case 2:
				core.requestScene(this.nextScene, this.nextSceneArg);
				break;
			case 3:
				// After quitApp, control falls through to the break with no other entry work.
				GameCore.quitApp();
			case 8:
			case 12:
			default:
				break;
			case 4:
				this.buildLanguageList();
				core.setSoftKeys(0, 16);
				break;
			case 5:
				this.openText(33);
				core.setSoftKeys(64, 32);
				break;
			case 6:
				core.setSoftKeys(0, 0);
				break;
			case 7:
				GameCore.applyTable(2, 0);
				core.setSoftKeys(0, 16);
				break;
			case 9:
				core.setDeferInput(true);
				core.getMoreGames().showMessage("mnu");
				break;
			case 10:
				core.clearHasSave();
				core.setSoftKeys(4, 2);
				break;
			case 11:
				core.clearName();
				core.setSoftKeys(4, 0);
				// The cursor starts at the end of whatever the buffer holds after clearName.
				this.cursorPos = this.core.getNameBuffer().length();
				this.idleTime = 0;
				this.multiTapPending = false;
				this.lastKeyIndex = -1;
				this.charIndex = 0;
				break;
			case 13:
				this.openText(36);
				core.setSoftKeys(64, 32);
				break;
			case 14:
				this.openText(27);
				core.setSoftKeys(64, 32);
		}

	}

	/**
	 * The game starts by entering state 2, which requests scene 2 with argument 4.
	 */
	private void startGame() {
		this.nextScene = 2;
		this.nextSceneArg = 4;
		this.setState(2);
	}

	/**
	 * Item 19 appears only with a save and 23 only when the more-games screen has focus; the
	 * selection resets to the first item.
	 */
	private void buildMenu() {
		short[] mainMenu = this.mainMenu;
		GameCore.initMenu(mainMenu, -1);
		if (this.core.hasSave()) {
			GameCore.addMenuItem(mainMenu, 19);
		}

		GameCore.addMenuItem(mainMenu, 18);
		if (this.core.getMoreGames().hasFocus()) {
			GameCore.addMenuItem(mainMenu, 23);
		}

		GameCore.addMenuItem(mainMenu, 20);
		GameCore.addMenuItem(mainMenu, 21);
		GameCore.addMenuItem(mainMenu, 22);
		GameCore.addMenuItem(mainMenu, 14);
		mainMenu[2] = 0;
	}

	/**
	 * Every phase change restarts the elapsed timer; phase 3 moves straight to the main menu.
	 */
	private void setPhase(int newPhase) {
		this.phase = newPhase;
		this.elapsed = 0;
		if (newPhase == 3) {
			this.setState(7);
		}

	}

	/**
	 * Commits a pending letter by moving the cursor past it, never beyond 8; without a pending
	 * letter it does nothing.
	 */
	private void resetMultiTap() {
		if (this.multiTapPending) {
			this.multiTapPending = false;
			if (this.cursorPos < 8) {
				++this.cursorPos;
			}

			this.lastKeyIndex = -1;
		}

	}

	private void onStart() {
		// the title animation played after the logo (Renderer's animation table)
		this.titleAnim = 97;
	}

	// state 4: the list of languages named in the header (text ids 0..n-1)
	private void buildLanguageList() {
		int count = this.core.getLanguageCount();
		// Five header slots, then one item per language, in the same layout as mainMenu.
		short[] list = new short[5 + count];
		GameCore.initMenu(list, -1);
		for (int i = 0; i < count; i++) {
			GameCore.addMenuItem(list, i);
		}
		this.languages = list;
	}

	private void handleLanguageKeys(int keys, int command) {
		short[] list = this.languages;
		if (list[0] == 0) {
			return;
		}
		if ((keys & 4128) != 0 || (command & 16) != 0) {
			// Confirm uses the same bits as state 4's check, applies the selected language id and
			// saves it at once.
			this.core.setLanguage(list[5 + list[2]]);
			this.core.saveSettings();
		} else {
			this.core.updateMenu(list, keys);
		}
	}

	private void drawLanguageList(Painter painter) {
		this.drawMenu(painter, this.languages);
	}
}
