package me

import host.GameHost
import game.Game
import platform.Threads
import rs.core.event.EventDispatcher
import rs.core.event.EventListener
import rs.core.severe

/**
 * Controls game states, handles disposing of the finished games.
 */
open class GameController(val view: GameHost) {
    /**
     * The game is held from startGame() until its finish disposes it; only one game exists at a
     * time.
     */
    var game: Game? = null
        private set

    @JvmField
    var onGameStateChange = EventDispatcher<Any?>()
    @Volatile
    private var gameRunning = false

    private fun disposeGame() {
        view.screen.removeGame()
        checkNotNull(game).dispose()
        game = null
    }

    private val gameFinishListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            val landscapeView = view.screen
            landscapeView.hud.setInteractive(true)
            landscapeView.bottomContainer.setInteractive(true)
            // The finish signal both unlocks the panels and disposes the game. gameRunning is cleared
            // on the main thread.
            checkNotNull(game).runOnFinish(gameDisposer)
            Threads.getMainThread()
                .post {
                    gameRunning = false
                    onGameStateChange.dispatch(null)
                }
        }
    }
    private val gameDisposer: () -> Unit = {
        disposeGame()
    }

    fun stopGame(): Boolean {
        Threads.getMainThread().assertThread()
        // Returns false without posting anything when the surface is not ready.
        if (!view.getSurface().isReady()) {
            return false
        }
        view.getThreadController().post {
            if (view.isDisposed()) {
                return@post
            }
            game?.let {
                if (!it.isStopped) {
                    it.stop()
                }
            }
        }
        // The stop is posted to the view thread, so this value reflects the state before the stop
        // takes effect.
        return gameRunning
    }

    fun startGame(game: Game) {
        view.getThreadController().assertThread()
        // A new game starts only when no game is held and gameRunning is false. Otherwise "Game is
        // not null" is logged and the game is ignored.
        if (this.game == null && !gameRunning) {
            this.game = game
            val landscapeView = view.screen
            landscapeView.hud.setInteractive(false)
            landscapeView.bottomContainer.setInteractive(false)
            landscapeView.addGame(game)
            game.getFinishSignal().addOnce(gameFinishListener)
            game.start()
            view.screen.invalidate()
            Threads.getMainThread()
                .post {
                    // gameRunning is set to true when the game starts, on the main thread. It is
                    // cleared again by gameFinishListener once the game ends.
                    gameRunning = true
                    onGameStateChange.dispatch(null)
                }
            return
        }
        severe("Game is not null")
    }

    fun isGameRunning(): Boolean {
        return gameRunning
    }

    fun setGameRunning(gameRunning: Boolean) {
        this.gameRunning = gameRunning
    }
}
