;; Plays the class's caller: maps methods to fns, changes them, and calls Semaphore's own.
(import '[metabase.async.semaphore_channel.proxy$java.util.concurrent Semaphore$ff19274a])

(def sem (Semaphore$ff19274a. 3))

(init-proxy sem {"toString"   (fn [this] (str "semaphore with " (.availablePermits this) " permits"))
                 "tryAcquire" (fn ([this] (println "tryAcquire called") true)
                                  ([this n] (println "tryAcquire" n "called") (proxy-super tryAcquire n)))})

(println "tryAcquire ->" (.tryAcquire sem))
(println "tryAcquire 2 ->" (.tryAcquire sem 2) "left:" (.availablePermits sem))
(println "str ->" (str sem))
(.release sem 2)
(update-proxy sem {"availablePermits" (fn [this] 42) "toString" nil})
(println "availablePermits ->" (.availablePermits sem))
(println "str ->" (str sem))
(println "mappings:" (sort (keys (proxy-mappings sem))))
